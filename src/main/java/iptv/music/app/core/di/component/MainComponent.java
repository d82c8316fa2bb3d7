/*
 * Created through AppComponent.mainComponentBuilder; bindActivity must be called before build, and
 * that BaseActivity is what DialogManager receives.
 */
package iptv.music.app.core.di.component;

import com.brivetor.music.app.ui.main.MainActivity;
import com.brivetor.music.app.ui.splash.SplashActivity;

import app.base.BaseActivity;
import dagger.BindsInstance;
import dagger.Subcomponent;
import iptv.music.app.core.di.module.ViewModelModule;

/**
 * The graph of one screen, bound to its activity.
 */
@Subcomponent(modules = ViewModelModule.class)
public interface MainComponent {
    void inject(SplashActivity activity);

    void inject(MainActivity activity);

    @Subcomponent.Builder
    interface Builder {
        @BindsInstance
        Builder bindActivity(BaseActivity activity);

        MainComponent build();
    }
}
