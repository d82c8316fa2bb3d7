package testutil

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.brivetor.music.app.MusicIptvApplication
import com.music.data.model.PackageModel
import lib.common.data.api.BundleConfig
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

/**
 * Runs stubs/server.py on a free loopback port, once for the whole run.
 */
object StubServer {
    const val API_KEY = "demo-key"

    /**
     * Lazy, so the server starts once per JVM, on first use.
     */
    val url: String by lazy {
        // readLine blocks until the server's first line; stderr is merged so that line is read
        // even if it goes there.
        val process = ProcessBuilder("python3", "stubs/server.py", "0", API_KEY).redirectErrorStream(true).start()
        // Stops the server when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        process.inputStream.bufferedReader().readLine().substringAfter("listening on ")
    }

    /**
     * Stores the stub server as the app's bundle, as a user adding a bundle would.
     */
    fun useAsBundle(apiKey: String = API_KEY) {
        val app = RuntimeEnvironment.getApplication() as MusicIptvApplication
        BundleConfig(app.appComponent().sharedPrefStorage()).save(PackageModel(1, "Stub server", null, url, apiKey, 0, 1, null))
    }
}

/**
 * Robolectric's network has no internet capability until a test gives it one.
 */
fun setOnline(online: Boolean) {
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    // A new capabilities object has no internet capability, so offline just leaves it out.
    val caps = ShadowNetworkCapabilities.newInstance()
    if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/**
 * Runs the main looper, letting background loads finish, until the condition holds (at most 15 s).
 */
fun waitFor(condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + 15_000
    while (System.currentTimeMillis() < end) {
        // idleFor advances the looper's clock by 100 ms; the real sleep lets background threads
        // progress too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        if (condition()) return true
        Thread.sleep(50)
    }
    return false
}
