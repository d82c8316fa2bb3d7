/*
 * Opens a URL with an ACTION_VIEW intent, printing and dropping any failure such as no app to
 * handle it.
 */
package iptv.music.app.core.common.util

import android.content.Context
import android.content.Intent
import android.net.Uri

object LinkOpener {
    fun openLink(context: Context, url: String) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
