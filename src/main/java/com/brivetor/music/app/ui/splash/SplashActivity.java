/*
 * Runs the splash screen. It builds its dependencies and loads an interstitial ad, shows a
 * spinner, and two seconds later asks SplashViewModel for data. LiveData observers drive the rest:
 * an event starts an app-info load, response states show the spinner or fall back to MainActivity,
 * and an update model either opens an upgrade dialog or shows the ad before moving on. Starting
 * MainActivity and either dialog button finish this activity.
 */
package com.brivetor.music.app.ui.splash;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.brivetor.music.app.R;
import com.brivetor.music.app.ui.main.MainActivity;
import com.music.base.entity.AppResponse;
import com.music.data.model.AppUpdateModel;

import iptv.music.app.core.common.activity.CommonActivity;
import app.ads.facebook.AdManagerBase;
import iptv.music.app.core.common.dialog.DialogManager;
import iptv.music.app.core.common.util.LinkOpener;
import app.util.SystemHelper;
import app.viewmodel.ViewModelFactory;
import iptv.music.app.core.di.component.MainComponent;
import com.brivetor.music.app.player.stream.StreamManager;
import app.base.BaseActivity;
import iptv.music.app.core.viewmodel.SplashViewModel;
import lib.common.data.storage.SharedPrefStorage;
import app.logging.AppLogger;
import iptv.shared.data.request.Event;
import iptv.shared.data.request.PlacementId;

import java.util.HashMap;

import javax.inject.Inject;

import kotlin.Unit;

public final class SplashActivity extends BaseActivity {
    @Inject
    public DialogManager dialogManager;
    @Inject
    public SharedPrefStorage sharedPrefStorage;

    @Inject
    public MainComponent mainComponent;
    @Inject
    public ViewModelFactory viewModelFactory;
    public SplashViewModel viewModel;
    /**
     * Bound to the main looper, so the delayed fetch runs on the UI thread; its pending work is
     * cleared in onDestroy.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Passed to loadAppInfo each time the event LiveData emits.
     */
    public final PlacementId placementId = new PlacementId("172");

    @Override
    public int getLayoutId() {
        return R.layout.activity_splash;
    }

    @Override
    public void initViews() {
        super.initViews();
        // Uses viewModelFactory, which is only set by the injection in initData, so initData must
        // have run before this line.
        this.viewModel = new ViewModelProvider(this, this.viewModelFactory).get(SplashViewModel.class);
        this.viewModel.getEventData().observe(this, new Observer<Event>() {
            @Override
            public void onChanged(Event event) {
                SplashActivity.this.viewModel.loadAppInfo(SplashActivity.this.placementId);
            }
        });
        this.viewModel.getResponse().observe(this, new Observer<AppResponse>() {
            @Override
            public void onChanged(AppResponse res) {
                SplashActivity.this.handleResponse(res, SplashActivity.this.getDialogManager());
            }
        });
        this.viewModel.getAppUpdate().observe(this, new Observer<AppUpdateModel>() {
            @Override
            public void onChanged(AppUpdateModel appModel) {
                // handleAppUpdate gets a callback that decides, from the model and this package
                // name, whether an upgrade is required.
                SplashActivity.this.handleAppUpdate(appModel, model -> {
                    if (model.isNeedUpdateApp(SplashActivity.this.getPackageName())) {
                        // INVISIBLE keeps the spinner's layout space.
                        SplashActivity.this.findCachedView(R.id.progressBar).setVisibility(View.INVISIBLE);
                        SplashActivity.this.showUpdateDialog(model);
                    } else {
                        SplashActivity.this.showAdOrNavigate();
                    }
                    return Unit.INSTANCE;
                });
            }

        });
        // The spinner shows at once while the fetch waits 2000 ms, so loadData is called no sooner
        // than two seconds after the views are set up.
        this.findCachedView(R.id.progressBar).setVisibility(View.VISIBLE);
        this.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SplashActivity.this.fetchAppData();
            }
        }, 2000L);
    }

    @Override
    public void initData() {
        super.initData();
        // Turns AppLogger off from this point on.
        AppLogger.setEnabled(false);
        // The component is built with this activity bound and then fills the @Inject fields; the
        // storage, dialog manager and factory stay null until inject runs.
        this.mainComponent = this.getAppComponent().mainComponentBuilder().bindActivity(this).build();
        this.mainComponent.inject(this);
        this.sharedPrefStorage.init();
        // Resets the stored sleep_mode1 value to 0 only when no stream is playing, so a running
        // stream keeps its value.
        if (!StreamManager.getInstance().isPlaying()) {
            this.sharedPrefStorage.put("sleep_mode1", 0L);
        }

        // Started here, before the update check, so the ad has time to load before
        // showAdOrNavigate asks for it.
        this.loadInterstitialAd();
    }

    @Override
    public void handleResponse(AppResponse res, DialogManager dialogManager) {
        // Loading and error are acted on here; success is not.
        int state = res.getState();
        if (state != AppResponse.STATE_LOADING) {
            if (state == AppResponse.STATE_ERROR) {
                // On error the user is told only when offline, but MainActivity opens either way,
                // so a failed load does not block the app.
                if (!SystemHelper.INSTANCE.isNetworkConnected(this)) {
                    CommonActivity.showMessage(this, R.string.info_lose_internet);
                }

                this.navigateToMain();
            }
        } else {
            this.findCachedView(R.id.progressBar).setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void setupWindow() {
        CommonActivity.setupWindowFlags(this, 0, false);
    }

    @Override
    public View findCachedView(int resourceId) {
        // The map is created on first use. A view that is not found is stored as null, which fails
        // the cache check, so it is looked up again on the next call.
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }

        View result = viewCache.get(resourceId);
        if (result == null) {
            result = findViewById(resourceId);
            viewCache.put(resourceId, result);
        }

        return result;
    }

    /**
     * Views already found, keyed by resource id; filled by findCachedView.
     */
    public HashMap<Integer, View> viewCache;

    public final void showAdOrNavigate() {
        // Offline skips the ad and goes straight to MainActivity; online, navigation happens in
        // the callback the ad manager runs after the interstitial.
        if (SystemHelper.INSTANCE.isNetworkConnected(this)) {
            this.findCachedView(R.id.progressBar).setVisibility(View.VISIBLE);
            AdManagerBase adManager = this.getAdManager();
            if (adManager != null) {
                adManager.showInterstitial(true, () -> {
                    SplashActivity.this.navigateToMain();
                    return Unit.INSTANCE;
                });
            }
        } else {
            this.navigateToMain();
        }

    }

    public final DialogManager getDialogManager() {
        return this.dialogManager;
    }

    public final void navigateToMain() {
        // finish after startActivity takes the splash off the back stack. An exception in these
        // steps is printed, and the splash then stays open.
        try {
            this.findCachedView(R.id.progressBar).setVisibility(View.GONE);
            Intent intent = new Intent(this, MainActivity.class);
            this.startActivity(intent);
            this.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final void loadInterstitialAd() {
        String adType = this.getString(R.string.ad_types);
        // Only an exact "admob" in ad_types selects the AdMob ids; any other value selects the fb
        // ids.
        final int resInterstitialId = adType.equals("admob") ? R.string.admob_splash_interstitial_id : R.string.fb_splash_interstitial_id;
        String adAppId = adType.equals("admob") ? "YOUR_ADMOB_ID" : "YOUR_FB_ID";
        if (adType.equals("admob")) {
            this.getString(R.string.admob_app_id);
        }

        String interstitialId = this.getString(resInterstitialId);
        // The manager built here is stored through setAdManager, which getAdManager later reads.
        this.setAdManager(AdManagerBase.load(this, adType, "", interstitialId, adAppId));
    }

    public final void showUpdateDialog(final AppUpdateModel appModel) {
        String message = this.getString(R.string.info_update_new_app);
        // Accept opens the model's app link and closes the splash. Cancel shows the update message
        // again and also closes it, so neither choice reaches MainActivity.
        this.dialogManager.showConfirmDialog(R.string.title_upgrade, R.string.title_accept, R.string.title_cancel, message, () -> {
            LinkOpener.INSTANCE.openLink(SplashActivity.this, appModel.getLinkApp());
            SplashActivity.this.finish();
            return Unit.INSTANCE;
        }, () -> {
            CommonActivity.showMessage(SplashActivity.this, R.string.info_update_new_app);
            SplashActivity.this.finish();
            return Unit.INSTANCE;
        });
    }

    public final void fetchAppData() {
        this.viewModel.loadData();
    }

    @Override
    public void onDestroy() {
        // Drops the pending two-second fetch so it cannot call the view model after the activity
        // is gone.
        this.mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
