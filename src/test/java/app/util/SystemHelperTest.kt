/*
 * Robolectric checks of SystemHelper's static helpers and of the push message worker. Network,
 * permission and Wi-Fi state are set through shadows or setOnline before each helper is called,
 * and the result is asserted. The worker is run directly with doWork on a single-thread executor.
 */
package app.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.widget.EditText
import androidx.work.ListenableWorker
import androidx.work.testing.TestWorkerBuilder
import com.brivetor.music.app.firebasepush.FCMMsgWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo
import testutil.setOnline
import java.net.InetAddress
import java.util.Locale
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class SystemHelperTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun networkCheckFollowsInternetCapability() {
        setOnline(true)
        assertTrue(SystemHelper.isNetworkConnected(context))
        setOnline(false)
        assertFalse(SystemHelper.isNetworkConnected(context))
    }

    @Test
    fun grantResultsDecideOtherwisePermissionsAreChecked() {
        val audio = arrayOf(Manifest.permission.RECORD_AUDIO)
        // With no grant results, permissions are checked against the context. RECORD_AUDIO is not
        // granted by default.
        assertFalse(SystemHelper.hasPermissions(context, audio))
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertTrue(SystemHelper.hasPermissions(context, audio))
        // When grant results are passed, they decide the answer even though the permission is now
        // granted. Results alone, with no permission array, are enough for true.
        assertFalse(SystemHelper.hasPermissions(context, audio, intArrayOf(PackageManager.PERMISSION_DENIED)))
        assertTrue(SystemHelper.hasPermissions(context, grantResults = intArrayOf(PackageManager.PERMISSION_GRANTED)))
        // With neither permissions nor grant results, the answer is false.
        assertFalse(SystemHelper.hasPermissions(context))
    }

    @Test
    fun wifiAddressRtlAndKeyboard() {
        val wifi = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().apply { shadowOf(this).setInetAddress(InetAddress.getByName("192.168.1.4")) })
        assertEquals("http://192.168.1.4", SystemHelper.getWifiIpAddress(context))

        // Arabic gives a right-to-left layout and US English does not. The default locale is left
        // at US afterwards.
        Locale.setDefault(Locale("ar"))
        assertTrue(SystemHelper.isRtlLayout())
        Locale.setDefault(Locale.US)
        assertFalse(SystemHelper.isRtlLayout())

        // The only requirement here is that hiding the keyboard for an unattached view does not
        // throw.
        SystemHelper.hideKeyboard(context, EditText(context))
    }

    @Test
    fun pushWorkerSucceeds() {
        val worker = TestWorkerBuilder.from(context, FCMMsgWorker::class.java, Executors.newSingleThreadExecutor()).build()
        assertEquals(ListenableWorker.Result.success(), worker.doWork())
    }
}
