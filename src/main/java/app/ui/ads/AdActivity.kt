/*
 * Base activity that builds an ad manager from string resources and shows a banner once views are
 * initialised. It throttles interstitials with per-entity click counters kept in preferences.
 * initData calls initAds to create adManager, which initViews then uses for the banner, resume and
 * registration. If initViews ran before initAds, the null-safe calls would silently skip all
 * three.
 */
package app.ui.ads

import android.widget.RelativeLayout
import app.ads.facebook.AdLifecycle
import app.ads.facebook.AdManagerBase
import app.base.BaseActivity
import app.util.SystemHelper
import com.facebook.ads.AdSettings
import com.brivetor.music.app.R
import com.music.base.entity.BaseEntity
import com.music.data.model.AlbumModel
import com.music.data.model.ArtistModel
import com.music.data.model.GenreModel
import com.music.data.model.PackageModel
import com.music.data.model.TrackModel
import java.util.ArrayList
import java.util.HashMap

abstract class AdActivity : BaseActivity(), AdLifecycle {
    var adContainer: RelativeLayout? = null

    override fun initData() {
        super.initData()
        initAds()
    }

    override fun initViews() {
        super.initViews()
        // When the banner callback fires, it routes to onAdDismissed, which subclasses may
        // override.
        adManager?.showBanner(adContainer, true) { onAdDismissed() }
        adManager?.onResume()
        adManager?.register(this)
    }

    /**
     * Subclasses return the banner container; with the default null, showBanner receives no
     * container.
     */
    open fun createAdContainer(): RelativeLayout? = null

    /**
     * The multiplier > 0 check avoids division by zero; isMultipleOf(6, 3) is true and
     * isMultipleOf(4, 3) is false.
     */
    fun isMultipleOf(num: Int, multiplier: Int) = multiplier > 0 && num % multiplier == 0

    // Counts clicks per entity kind and shows an interstitial on every "freq"-th one
    fun maybeShowInterstitial(data: BaseEntity, listener: (() -> Unit)?) {
        val sp = getPrefs()
        val map = buildAdParams(data)
        val freq = map["freq"] as? Int ?: 0
        // The listener still runs when there is no ad, so callers always continue: unsupported
        // entity, non-positive frequency or no network.
        if (map.isEmpty() || freq <= 0 || !SystemHelper.isNetworkConnected(this)) {
            listener?.invoke()
            return
        }

        val key = map["key"] as String
        // The counter is incremented and saved before the check. With freq 3, the third, sixth and
        // ninth clicks on that kind show an interstitial, and other clicks just invoke the
        // listener.
        val res = (sp.get(key, Int::class) + 1).also { sp.put(key, it) }
        if (isMultipleOf(res, freq))
            adManager?.showInterstitial(listener)
        else listener?.invoke()
    }

    fun buildAdParams(data: BaseEntity): HashMap<String, Any> {
        return hashMapOf<String, Any>().apply {
            // For any other entity, return this exits buildAdParams with the still-empty map, so
            // no freq is added.
            when (data) {
                is GenreModel -> put("key", "genre_click")
                is ArtistModel -> put("key", "artist_click")
                is AlbumModel -> put("key", "album_click")
                is PackageModel -> put("key", "bundle_click")
                is TrackModel -> put("key", "song_click")
                else -> return this
            }
            // All supported entity kinds share the same frequency of 3.
            put("freq", 3)
        }
    }

    fun initAds() {
        adContainer = createAdContainer()
        AdSettings.addTestDevice("YOUR_FB_TEST_DEVICE_ID")
        // Only the value "admob" selects the AdMob ids, device id and layout; any other value
        // falls back to the Facebook ones.
        val adsType = getString(R.string.ad_types)
        val interstitialId = when (adsType) {
            "admob" -> R.string.admob_splash_interstitial_id
            else -> R.string.fb_interstitial_id
        }

        val bannerId = when (adsType) {
            "admob" -> R.string.admob_banner_id
            else -> R.string.fb_banner_id
        }

        val nativeId = when (adsType) {
            "admob" -> R.string.admob_native_id
            else -> R.string.fb_native_id
        }

        val deviceId = when (adsType) {
            "admob" -> "YOUR_ADMOB_TEST_DEVICE_ID"
            else -> "YOUR_FB_TEST_DEVICE_ID"
        }

        val layout = when (adsType) {
            "admob" -> R.layout.item_admob_native_ads
            else -> R.layout.item_grid_native_fb
        }

        adManager = AdManagerBase.load(
            this, adsType, getString(bannerId), getString(interstitialId), null,
            getString(nativeId), layout, deviceId
        )
        // The reward id is set separately because load receives only the banner, interstitial and
        // native ids.
        adManager?.setRewardId(
            getString(
                when (adsType) {
                    "admob" -> R.string.admob_reward_id
                    else -> R.string.fb_reward_id
                }
            )
        )
    }

    open fun onAdDismissed() {}

    /**
     * Tracks carrying a native ad are removed in place through the iterator, which permits removal
     * during iteration. An exception is printed and leaves the list only partly filtered.
     */
    open fun removeNativeAds(listTracks: ArrayList<TrackModel>) {
        try {
            if (listTracks.isNotEmpty()) {
                val iterator = listTracks.iterator()
                while (iterator.hasNext()) {
                    val next = iterator.next()
                    if (next.nativeAd != null)
                        iterator.remove()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
