/*
 * Robolectric tests of the ad manager and of MainActivity's interstitial gating. Ad callbacks run
 * only when a test drives the main looper with idle. setOnline switches the network state.
 * AdSettings test mode decides whether ads fill (true) or fail, and the @After hook turns it off
 * again. Click counts per kind of item are kept in preferences, so they carry over to a new
 * activity instance.
 */
package app.ads

import android.os.Looper
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import app.ads.facebook.AdManagerBase
import app.ads.facebook.FacebookAdManager
import app.ads.facebook.FacebookNativeAdModel
import com.brivetor.music.app.R
import com.brivetor.music.app.ui.main.MainActivity
import com.facebook.ads.AdSettings
import com.facebook.ads.NativeAdLayout
import com.music.base.entity.BaseEntity
import com.music.data.model.AlbumModel
import com.music.data.model.TrackModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testutil.setOnline
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * This is rebuilt for each test, because JUnit makes a new instance of the class per test
     * method.
     */
    private val manager = AdManagerBase.load(context, "facebook", "banner", "inter", null, "native", R.layout.item_grid_native_fb, null)

    /**
     * Moves the main looper clock forward by the given number of seconds and runs everything that
     * falls due.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @After
    fun noFill() = AdSettings.setTestMode(false)

    /**
     * Counts the listener's runs; true when it ran at once, without waiting for an ad.
     */
    private fun MainActivity.click(entity: BaseEntity, runs: IntArray): Boolean {
        val before = runs[0]
        maybeShowInterstitial(entity) { runs[0]++ }
        return runs[0] > before
    }

    @Test
    fun everyThirdClickOfAKindShowsTheInterstitialAcrossRestarts() {
        setOnline(true)
        AdSettings.setTestMode(true)
        val album = AlbumModel(1, "A", null, null, 0)
        val runs = intArrayOf(0)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val first = controller.get()
        // The first two album clicks go on at once, and the third waits for an interstitial. After
        // idling, the listener has run for all three clicks.
        assertEquals(listOf(true, true, false), List(3) { first.click(album, runs) })
        idle()
        assertEquals(3, runs[0])
        assertEquals(3, first.getPrefs().get("album_click", Int::class))
        // A track is a different kind from an album, so its first click goes on at once.
        assertTrue(first.click(TrackModel(1, "t"), runs))
        controller.destroy()

        // The new activity continues the stored count from 3. Clicks 4 to 6 therefore give the
        // same true, true, false pattern.
        val second = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(listOf(true, true, false), List(3) { second.click(album, runs) })
        idle()
        // An entity of a kind the activity does not count never waits for an ad.
        val unknown = object : BaseEntity() {
            override fun setId(id: Long) {}
            override fun getName() = "x"
            override fun setName(name: String?) {}
            override fun getImg() = null
            override fun setImg(img: String?) {}
            override fun getId() = 1L
        }
        assertTrue((1..3).all { second.click(unknown, runs) })
        setOnline(false)
        // Clicks made without a network go on at once and are not counted, so the count stays at
        // 6.
        assertTrue((1..3).all { second.click(album, runs) })
        assertEquals(6, second.getPrefs().get("album_click", Int::class))
    }

    @Test
    fun bannerStaysHiddenOnErrorAndShowsOnLoad() {
        setOnline(true)
        var shown = 0
        val group = RelativeLayout(context)
        manager.showBanner(group, true) { shown++ }
        idle()
        // With test mode off, the banner fails to load, so the group stays GONE and the callback
        // never runs.
        assertEquals(View.GONE, group.visibility)
        assertEquals(0, shown)

        AdSettings.setTestMode(true)
        val other = RelativeLayout(context)
        manager.showBanner(other, true) { shown++ }
        idle()
        assertEquals(View.VISIBLE, other.visibility)
        assertEquals(1, shown)
    }

    @Test
    fun interstitialGoesOnOnceAfterErrorDismissalOrOffline() {
        setOnline(true)
        val runs = intArrayOf(0)
        // Without fill, the listener runs once within the 10 idled seconds, after the load error.
        manager.showInterstitial { runs[0]++ }
        idle(10)
        assertEquals(1, runs[0])
        AdSettings.setTestMode(true)
        // With fill, the listener does not run at once. It runs once only after the looper is
        // idled.
        manager.showInterstitial(true) { runs[0]++ }
        assertEquals(1, runs[0])
        idle(10)
        assertEquals(2, runs[0])
        setOnline(false)
        // Without a network, both kinds of interstitial run the listener at once.
        manager.showInterstitial { runs[0]++ }
        assertEquals(3, runs[0])
        manager.showLoopInterstitialAd { runs[0]++ }
        assertEquals(4, runs[0])
    }

    @Test
    fun readyLoopInterstitialIsShownBeforeAnyOtherInterstitial() {
        setOnline(true)
        AdSettings.setTestMode(true)
        // Preloads the loop interstitial so that the next show call finds it ready.
        manager.loadLoopInterstitialAd()
        idle()
        manager.showLoopInterstitialAd {}
        idle()
        // The shown ad is used up, so the next call goes on at once.
        val runs = intArrayOf(0)
        manager.showLoopInterstitialAd { runs[0]++ }
        assertEquals(1, runs[0])
    }

    @Test
    fun nativeAdFillsItsLayoutAndAdRowsAreRemoved() {
        AdSettings.setTestMode(true)
        val layout = NativeAdLayout(context)
        val placeholder = TextView(context)
        val ad = FacebookAdManager.loadNativeAd(context, R.layout.item_grid_native_fb, "native", layout, placeholder, null)
        idle()
        assertEquals(View.GONE, placeholder.visibility)
        // The title comes from the ad that test mode serves, and the placeholder is hidden once
        // the ad loads.
        assertEquals("Test advertiser", layout.findViewById<TextView>(R.id.native_ad_title).text)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tracks = arrayListOf(TrackModel(1, "a"), TrackModel(2, "ad").apply { nativeAd = FacebookNativeAdModel(ad) })
        activity.removeNativeAds(tracks)
        // Only the row carrying a native ad is removed, and the other rows keep their order.
        assertEquals(listOf(1L), tracks.map { it.id })
        assertFalse(manager.isAdEnabled())
    }
}
