/*
 * A singleton Dagger graph built from the Application: AppModule makes one storage, cache and API
 * client, exposed for code outside injection, and mainComponentBuilder opens the screen
 * subcomponent MainActivity builds in initData.
 */
package iptv.music.app.core.di.component;

import android.app.Application;

import javax.inject.Singleton;

import dagger.BindsInstance;
import dagger.Component;
import iptv.music.app.core.di.module.AppModule;
import lib.common.data.api.ApiRepository;
import lib.common.data.cache.CacheDirectory;
import lib.common.data.storage.SharedPrefStorage;

/**
 * The application's graph: storage, cache and API client, and the per-screen MainComponent.
 */
@Singleton
@Component(modules = AppModule.class)
public interface AppComponent {
    SharedPrefStorage sharedPrefStorage();

    CacheDirectory cacheDirectory();

    ApiRepository apiRepository();

    MainComponent.Builder mainComponentBuilder();

    @Component.Builder
    interface Builder {
        @BindsInstance
        Builder application(Application application);

        AppComponent build();
    }
}
