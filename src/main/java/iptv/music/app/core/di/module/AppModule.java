/*
 * Builds the application-wide singletons from the bound Application; ApiRepository gets the same
 * SharedPrefStorage instance, and listing MainComponent as a subcomponent lets AppComponent hand
 * out its builder.
 */
package iptv.music.app.core.di.module;

import android.app.Application;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;
import iptv.music.app.core.di.component.MainComponent;
import lib.common.data.api.ApiRepository;
import lib.common.data.cache.CacheDirectory;
import lib.common.data.storage.SharedPrefStorage;

@Module(subcomponents = MainComponent.class)
public class AppModule {
    @Provides
    @Singleton
    static SharedPrefStorage sharedPrefStorage(Application application) {
        return new SharedPrefStorage(application);
    }

    @Provides
    @Singleton
    static CacheDirectory cacheDirectory(Application application) {
        return new CacheDirectory(application);
    }

    @Provides
    @Singleton
    static ApiRepository apiRepository(SharedPrefStorage storage) {
        // Singleton scope means every request for the repository shares one instance.
        return new ApiRepository(storage);
    }
}
