package app.logging

import android.util.Log

/**
 * The app's one logger; setEnabled(false) silences it for the rest of the process.
 */
object AppLogger {
    private var enabled = true

    @JvmStatic
    fun setEnabled(enabled: Boolean) {
        // Nothing turns it back on except another call with true.
        this.enabled = enabled
    }

    @JvmStatic
    fun log(tag: String, msg: String) {
        if (enabled) Log.d(tag, msg)
    }
}
