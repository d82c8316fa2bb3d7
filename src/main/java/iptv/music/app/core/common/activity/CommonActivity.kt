package iptv.music.app.core.common.activity

import android.app.Activity
import android.view.WindowManager
import android.widget.Toast

/**
 * Window and message helpers shared by the activities.
 */
object CommonActivity {
    @JvmStatic
    @JvmOverloads
    fun showMessage(activity: Activity, resId: Int, message: String? = null, longDuration: Boolean = false) {
        // A non-null message is shown instead of the resource string.
        Toast.makeText(activity, message ?: activity.getString(resId),
            if (longDuration) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
    }

    /**
     * Colours the status bar (0 keeps the theme's), keeps the screen on when asked, and lays the
     * window out full screen when asked.
     */
    @JvmStatic
    @JvmOverloads
    fun setupWindowFlags(activity: Activity, statusBarColor: Int, drawsSystemBars: Boolean = true,
                         keepScreenOn: Boolean = false, fullScreen: Boolean) {
        val window = activity.window
        // This flag is needed for the status bar colour below to take effect.
        if (drawsSystemBars) window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // 0 keeps the theme's colour, so a fully transparent black cannot be set this way.
        if (statusBarColor != 0) window.statusBarColor = statusBarColor
        if (keepScreenOn) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (fullScreen) window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }
}
