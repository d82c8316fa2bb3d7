/*
 * Holds the ad unit ids and the run state that ad managers share, and turns the calls screens make
 * into abstract load and show hooks that a concrete manager implements. A screen registers itself
 * with register. onResume clears the stopped flag and calls onAdsResumed with that screen.
 * destroyAds sets the flag, calls onAdsPaused and drops everything queued on the main-thread
 * handler. The companion's load builds the concrete manager and then applies the native layout id
 * to it.
 */
package app.ads.facebook

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup

/**
 * A screen that shows ads; the manager follows it.
 */
interface AdLifecycle

/**
 * Base of the ad managers: ids, a main-thread handler for timeouts, and the calls screens make.
 */
abstract class AdManagerBase(
    private val context: Context, private val bannerId: String,
    private val interstitialId: String, private val loopInterstitialId: String?,
    private val nativeId: String?, private val testDevice: String?
) {
    /**
     * Bound to the main looper, so posted runnables run on the UI thread. destroyAds clears it
     * with a null token, which removes every pending callback and message.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * False from construction; only destroyAds sets it true, and only onResume sets it back to
     * false.
     */
    private var stopped = false
    private var rewardId: String? = null
    private var lifecycle: AdLifecycle? = null
    /**
     * Native ad layout resource id, 0 unless set. load assigns it only after the constructor has
     * run, so the manager's own initialisation still sees 0.
     */
    var nativeLayout: Int = 0

    fun getContext() = context
    fun getBannerId() = bannerId
    fun getInterstitialId() = interstitialId
    fun getLoopInterstitialId() = loopInterstitialId
    fun getNativeId() = nativeId
    fun getTestDevice() = testDevice
    fun getRewardId() = rewardId
    fun getHandler() = handler
    /**
     * Open so a manager can override it; the base returns INTERSTITIAL_TIMEOUT, which is 8000.
     */
    open fun getInterstitialTimeout() = INTERSTITIAL_TIMEOUT
    fun isStopped() = stopped

    open fun isAdEnabled() = true

    abstract fun onAdsPaused(lifecycle: AdLifecycle)
    abstract fun onAdsResumed(lifecycle: AdLifecycle)
    abstract fun loadBannerAd(group: ViewGroup?, enable: Boolean, onComplete: (() -> Unit)?)
    abstract fun showInterstitialAd(enable: Boolean, onComplete: (() -> Unit)?)
    abstract fun loadLoopInterstitialAd()
    abstract fun showLoopInterstitialAd(onComplete: (() -> Unit)?)

    fun showBanner(group: ViewGroup?, enable: Boolean, onComplete: (() -> Unit)?) =
        loadBannerAd(group, enable, onComplete)

    /**
     * Delegates with enable set to true.
     */
    fun showInterstitial(onComplete: (() -> Unit)?) = showInterstitial(true, onComplete)

    fun showInterstitial(enable: Boolean, onComplete: (() -> Unit)?) = showInterstitialAd(enable, onComplete)

    fun register(lifecycle: AdLifecycle) {
        this.lifecycle = lifecycle
    }

    fun onResume() {
        stopped = false
        // Nothing is resumed when no screen has registered.
        lifecycle?.let { onAdsResumed(it) }
    }

    fun setRewardId(rewardId: String) {
        this.rewardId = rewardId
    }

    /**
     * Stops the manager: pending timeouts are dropped and later callbacks see isStopped().
     */
    open fun destroyAds() {
        stopped = true
        // The registered screen is paused before the handler is cleared. register is not undone,
        // so a later onResume resumes the same screen.
        lifecycle?.let { onAdsPaused(it) }
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * load passes nativeId ahead of loopInterstitialId to the concrete constructor, then sets
     * nativeLayout on the built manager.
     */
    companion object {
        const val INTERSTITIAL_TIMEOUT = 8000L

        /**
         * Makes the manager for the ad network named by adsType.
         */
        @JvmStatic
        @JvmOverloads
        fun load(
            context: Context, adsType: String, bannerId: String, interstitialId: String,
            loopInterstitialId: String? = null, nativeId: String? = null, nativeLayout: Int = 0,
            testDevice: String?
        ): AdManagerBase = FacebookAdManager(context, bannerId, interstitialId, nativeId, loopInterstitialId, testDevice)
            .apply { this.nativeLayout = nativeLayout }
    }
}
