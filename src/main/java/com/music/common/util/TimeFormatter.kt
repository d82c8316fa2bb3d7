package com.music.common.util

import java.util.Locale

object TimeFormatter {
    /**
     * Milliseconds as m:ss, or h:mm:ss from an hour; negative times read as 0:00.
     */
    fun formatTime(ms: Long): String {
        // The time is cut to whole seconds: 3,725,400 ms gives 1:02:05 and 65,000 ms gives 1:05.
        // Locale.US keeps the digits ASCII.
        val seconds = ms.coerceAtLeast(0L) / 1000
        val h = seconds / 3600
        val m = seconds / 60 % 60
        val s = seconds % 60
        return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, s)
        else String.format(Locale.US, "%d:%02d", m, s)
    }
}
