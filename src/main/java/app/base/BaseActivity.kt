/*
 * Fixes the order in which an activity builds itself in onCreate: setupWindow runs before the
 * layout is set, then initData, then initViews. Subclasses get no-op hooks to override. The class
 * also reaches the application's Dagger component and the shared preferences, and it destroys the
 * ad manager in onDestroy.
 */
package app.base

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.ads.facebook.AdManagerBase
import com.brivetor.music.app.MusicIptvApplication
import com.music.base.entity.AppResponse
import com.music.data.model.AppUpdateModel
import iptv.music.app.core.common.dialog.DialogManager
import iptv.music.app.core.di.component.AppComponent
import lib.common.data.storage.SharedPrefStorage

/**
 * Base of the app's activities: window, layout, data, then views.
 */
abstract class BaseActivity : AppCompatActivity() {
    /**
     * Set by subclasses; when it is null, onDestroy skips the ad teardown.
     */
    var adManager: AdManagerBase? = null

    abstract fun getLayoutId(): Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContentView, where window features can still be requested.
        setupWindow()
        setContentView(getLayoutId())
        initData()
        initViews()
    }

    open fun setupWindow() {}

    open fun initData() {}

    open fun initViews() {}

    open fun handleResponse(response: AppResponse, dialogManager: DialogManager?) {}

    /**
     * Runs the block with the app info once there is one.
     */
    open fun handleAppUpdate(model: AppUpdateModel?, block: (AppUpdateModel) -> Unit) {
        if (model != null) block(model)
    }

    open fun findCachedView(id: Int): View? = findViewById(id)

    /**
     * Casts the application, so the manifest must name MusicIptvApplication or this throws
     * ClassCastException.
     */
    fun getAppComponent(): AppComponent = (application as MusicIptvApplication).appComponent()

    fun getPrefs(): SharedPrefStorage = getAppComponent().sharedPrefStorage()

    override fun onDestroy() {
        // Ads are stopped before the activity's own teardown.
        adManager?.destroyAds()
        super.onDestroy()
    }
}
