/*
 * Each provider adds one ViewModel to a map keyed by its class, drawing the repository, cache and
 * storage from AppComponent's singletons; the providers are unscoped, so each call builds a new
 * instance.
 */
package iptv.music.app.core.di.module;

import androidx.lifecycle.ViewModel;

import com.brivetor.music.app.viewmodel.DragDropVM;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import app.viewmodel.HomeVM;
import dagger.MapKey;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import iptv.music.app.core.viewmodel.SplashViewModel;
import lib.common.data.api.ApiRepository;
import lib.common.data.cache.CacheDirectory;
import lib.common.data.storage.SharedPrefStorage;

/**
 * Puts each ViewModel into ViewModelFactory's map, keyed by its class.
 */
@Module
public class ViewModelModule {
    /**
     * The class given to ViewModelKey becomes the entry's map key, e.g. DragDropVM.class for
     * dragDropVM.
     */
    @MapKey
    @Retention(RetentionPolicy.RUNTIME)
    public @interface ViewModelKey {
        Class<? extends ViewModel> value();
    }

    @Provides
    @IntoMap
    @ViewModelKey(SplashViewModel.class)
    static ViewModel splashViewModel(ApiRepository api) {
        return new SplashViewModel(api);
    }

    @Provides
    @IntoMap
    @ViewModelKey(HomeVM.class)
    static ViewModel homeVM(ApiRepository api, CacheDirectory cache, SharedPrefStorage storage) {
        return new HomeVM(api, cache, storage);
    }

    @Provides
    @IntoMap
    @ViewModelKey(DragDropVM.class)
    static ViewModel dragDropVM(SharedPrefStorage storage) {
        return new DragDropVM(storage);
    }
}
