// Stand-in for the ad network SDK (com.facebook.ads), which runs its ad code from a dex and cannot
// run on the JVM. It has only the members the app calls. Every load fails with a "no fill" error,
// so each ad path reaches its fallback; only after a test's own AdSettings.setTestMode(true) do
// loads succeed, and a shown interstitial is then displayed and dismissed at once.
package com.facebook.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import java.util.EnumSet

object AdSettings {
    private val testDevices = mutableSetOf<String>()
    private var testMode = false

    @JvmStatic
    fun addTestDevice(deviceId: String) {
        testDevices.add(deviceId)
    }

    @JvmStatic
    fun setTestMode(testMode: Boolean) {
        this.testMode = testMode
    }

    @JvmStatic
    fun isTestMode() = testMode
}

interface Ad {
    fun destroy()
}

class AdError(val errorCode: Int, val errorMessage: String?) {
    override fun toString() = "AdError($errorCode, $errorMessage)"

    companion object {
        const val NO_FILL_ERROR_CODE = 1001
    }
}

enum class AdSize(val height: Int) {
    BANNER_HEIGHT_50(50), BANNER_HEIGHT_90(90)
}

enum class CacheFlag {
    NONE, ICON, IMAGE, VIDEO;

    companion object {
        @JvmField
        val ALL: EnumSet<CacheFlag> = EnumSet.allOf(CacheFlag::class.java)
    }
}

/**
 * A load's outcome, reported on the main thread as the SDK does.
 */
internal fun deliverLoad(ad: Ad, listener: AdListener?, onLoaded: () -> Unit) {
    Handler(Looper.getMainLooper()).post {
        if (AdSettings.isTestMode()) {
            onLoaded()
            listener?.onAdLoaded(ad)
        } else {
            listener?.onError(ad, AdError(AdError.NO_FILL_ERROR_CODE, "No fill"))
        }
    }
}

class LoadAdConfig<L : AdListener>(val listener: L?)

class AdView(context: Context, val placementId: String, val adSize: AdSize) : FrameLayout(context), Ad {
    inner class Builder {
        private var listener: AdListener? = null
        fun withAdListener(listener: AdListener?) = apply { this.listener = listener }
        fun build() = LoadAdConfig(listener)
    }

    fun buildLoadAdConfig() = Builder()

    fun loadAd(config: LoadAdConfig<AdListener>) = deliverLoad(this, config.listener) {
        // Unlike the SDK, which adds the served creative to the view, a successful load here only
        // sets a minimum height for the banner size.
        minimumHeight = (adSize.height * resources.displayMetrics.density).toInt()
    }

    /**
     * Empty here; the SDK's destroy releases the ad view's resources.
     */
    override fun destroy() {}
}

class InterstitialAd(private val context: Context, val placementId: String) : Ad {
    var isAdLoaded = false
        private set
    private var listener: InterstitialAdListener? = null

    inner class Builder {
        private var listener: InterstitialAdListener? = null
        fun withAdListener(listener: InterstitialAdListener?) = apply { this.listener = listener }
        /**
         * The flags are ignored, whereas the SDK uses them to choose which assets to cache before
         * a load.
         */
        fun withCacheFlags(flags: EnumSet<CacheFlag>?) = this
        fun build() = LoadAdConfig(listener)
    }

    fun buildLoadAdConfig() = Builder()

    fun loadAd(config: LoadAdConfig<InterstitialAdListener>) {
        listener = config.listener
        deliverLoad(this, config.listener) { isAdLoaded = true }
    }

    /**
     * Shows a loaded ad, which the viewer closes at once; false when none is loaded.
     */
    fun show(): Boolean {
        if (!isAdLoaded) return false
        isAdLoaded = false
        listener?.onInterstitialDisplayed(this)
        Handler(Looper.getMainLooper()).post { listener?.onInterstitialDismissed(this) }
        return true
    }

    override fun destroy() {
        isAdLoaded = false
        listener = null
    }
}

open class NativeAdBase(private val context: Context, val placementId: String) : Ad {
    enum class MediaCacheFlag { NONE, ALL }

    var isAdLoaded = false
        private set
    private var registered: View? = null

    inner class Builder {
        private var listener: NativeAdListener? = null
        fun withAdListener(listener: NativeAdListener?) = apply { this.listener = listener }
        fun withMediaCacheFlag(flag: MediaCacheFlag) = this
        fun build() = LoadAdConfig(listener)
    }

    fun buildLoadAdConfig() = Builder()

    fun loadAd(config: LoadAdConfig<NativeAdListener>) = deliverLoad(this, config.listener) { isAdLoaded = true }

    val advertiserName get() = if (isAdLoaded) "Test advertiser" else null
    val adBodyText get() = if (isAdLoaded) "Test ad for $placementId" else null
    val adSocialContext get() = if (isAdLoaded) "" else null
    val adCallToAction get() = if (isAdLoaded) "Open" else null
    val sponsoredTranslation get() = if (isAdLoaded) "Sponsored" else null
    fun hasCallToAction() = adCallToAction != null

    /**
     * Only the view is kept; the SDK attaches impression and click tracking to the views, which
     * this stub never does.
     */
    fun registerViewForInteraction(view: View, mediaView: MediaView?, clickableViews: List<View>) {
        registered = view
    }

    fun unregisterView() {
        registered = null
    }

    override fun destroy() {
        isAdLoaded = false
        registered = null
    }
}

class NativeAd(context: Context, placementId: String) : NativeAdBase(context, placementId)

class NativeAdLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs)

class MediaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs)

class AdOptionsView(context: Context, ad: NativeAdBase, layout: NativeAdLayout) : View(context) {
    var iconColor = 0
        private set

    fun setIconColor(color: Int) {
        iconColor = color
    }
}
