package app.device

import android.os.Build
import android.os.Environment

object DeviceInfo {
    @JvmStatic
    fun isQOrLater() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    /**
     * Local media can be read while the shared storage holding it is mounted.
     */
    @JvmStatic
    fun canAccessLocalMedia() = Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
}
