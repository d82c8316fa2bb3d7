/*
 * Helpers around Android system services: formatting the Wi-Fi address, hiding the soft keyboard,
 * checking permissions, network state and layout direction. All of them except hasPermissions
 * catch exceptions, log them, and return null or false, or do nothing, instead of throwing.
 */
package app.util

import android.content.Context
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import app.device.DeviceInfo
import java.util.Locale

object SystemHelper {

    @Suppress("DEPRECATION")
    fun getWifiIpAddress(mContext: Context): String? = try {
        with((mContext.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).connectionInfo) {
            String.format(
                "http://%d.%d.%d.%d",
                ipAddress and 0xFF,
                ipAddress shr 8 and 0xFF,
                ipAddress shr 16 and 0xFF,
                ipAddress shr 24 and 0xFF
            )
        }
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    fun hideKeyboard(mContext: Context, view: View) {
        try {
            (mContext.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(
                view.windowToken,
                0
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun hasPermissions(
        mContext: Context,
        permissions: Array<String>? = null,
        grantResults: IntArray? = null
    ) = when {
        // Non-empty grant results take priority and no live check is made; e.g. [GRANTED, DENIED]
        // gives false. When both arrays are null or empty, the result is false.
        grantResults?.isNotEmpty() == true -> grantResults.all { it == PERMISSION_GRANTED }

        permissions?.isNotEmpty() == true -> permissions.all {
            ContextCompat.checkSelfPermission(
                mContext,
                it
            ) == PERMISSION_GRANTED
        }

        else -> false
    }

    @Suppress("DEPRECATION")
    fun isNetworkConnected(mContext: Context) = try {
        val connMgr = mContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

        // From Q onward this checks the active network for internet capability; older versions use
        // NetworkInfo. A null manager or no active network gives false.
        if (DeviceInfo.isQOrLater()) {
            connMgr?.getNetworkCapabilities(connMgr.activeNetwork)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
        } else {
            connMgr?.activeNetworkInfo?.isConnected ?: false
        }
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }

    fun isRtlLayout() = try {
        // Uses the default locale's direction, not any direction configured on a view.
        TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }
}
