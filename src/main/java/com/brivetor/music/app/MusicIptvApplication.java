package com.brivetor.music.app;

import android.app.Application;

import iptv.music.app.core.di.component.AppComponent;
import iptv.music.app.core.di.component.DaggerAppComponent;

/**
 * Builds the app's Dagger graph once and hands it out.
 */
public class MusicIptvApplication extends Application {
    private AppComponent appComponent;

    public AppComponent appComponent() {
        // Built on first call and reused, so every caller shares one graph.
        if (appComponent == null) {
            appComponent = DaggerAppComponent.builder().application(this).build();
        }
        return appComponent;
    }
}
