/*
 * Wraps the Facebook Audience Network SDK to serve banner, one-shot interstitial, looping
 * interstitial and native ads on top of AdManagerBase, whose getters supply the context, ids,
 * handler, timeout and stop state. A banner AdView is added to a caller's container, which stays
 * GONE until its listener reports a load. The one-shot interstitial races the SDK's load, error
 * and dismiss callbacks against a delayed handler task, and each path ends in the caller's
 * onComplete. The looping interstitial chains shows and reloads through the shared loopListener
 * field. Native ads go through the companion object, which starts a load and inflates a layout
 * once it succeeds.
 */
package app.ads.facebook

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.logging.AppLogger
import app.util.SystemHelper
import com.facebook.ads.CacheFlag
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.facebook.ads.MediaView
import com.facebook.ads.NativeAdBase
import com.facebook.ads.NativeAdLayout
import com.brivetor.music.app.R

class FacebookAdManager(
    context: Context, bannerId: String,
    interstitialId: String, nativeId: String?,
    loopInterstitialId: String?, testDevice: String?
) : AdManagerBase(context, bannerId, interstitialId, loopInterstitialId, nativeId, testDevice) {
    private var bannerAd: com.facebook.ads.AdView? = null
    private var secondBannerAd: com.facebook.ads.AdView? = null
    private var interstitialAd: com.facebook.ads.InterstitialAd? = null
    private var loopInterstitialAd: com.facebook.ads.InterstitialAd? = null
    /**
     * Assigned by showLoopInterstitialAd and read by loadLoopInterstitialAd, so each load is given
     * the listener from the most recent show call; it is null until the first show.
     */
    private var loopListener: InterstitialAdListener? = null

    /**
     * Returns false whatever ids were passed in.
     */
    override fun isAdEnabled(): Boolean {
        return false
    }

    init {
        // Register the test device when one is given
        if (testDevice != null && testDevice.isNotEmpty()) {
            com.facebook.ads.AdSettings.addTestDevice(testDevice)
        }
    }



    /**
     * Runs the base cleanup first, then destroys each SDK ad object that exists, printing any
     * exception instead of rethrowing it.
     */
    override fun destroyAds() {
        super.destroyAds()
        try {
            bannerAd?.destroy()
            secondBannerAd?.destroy()
            interstitialAd?.destroy()

            loopInterstitialAd?.destroy()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Pausing and resuming are no-ops for this SDK wrapper.
     */
    override fun onAdsPaused(lifecycle: AdLifecycle) {
    }

    override fun onAdsResumed(lifecycle: AdLifecycle) {
    }

    /**
     * A new banner is created only when enabled, online and the container has no children, so a
     * container already holding a banner is left as it is. For example, enabled but offline with
     * an empty group hides the group, while a group that already has a child and enable=false
     * matches neither branch and keeps its visibility.
     */
    override fun loadBannerAd(
        group: ViewGroup?,
        enable: Boolean,
        onComplete: (() -> Unit)?
    ) {
        if(enable && SystemHelper.isNetworkConnected(getContext()) && group != null && group.childCount == 0) {
            // Releases any earlier banner before the field is pointed at the new AdView.
            bannerAd?.destroy()
            bannerAd = com.facebook.ads.AdView(getContext(), getBannerId(), com.facebook.ads.AdSize.BANNER_HEIGHT_50)
            group.addView(bannerAd)
            // The listener gets the container and callback so it can reveal the banner and finish
            // once loading succeeds.
            bannerAd?.loadAd(bannerAd!!.buildLoadAdConfig().withAdListener(BannerAdListener(group, onComplete)).build())
            // Stays hidden until the banner has loaded
            group.visibility = View.GONE
        } else if ((group != null && group.childCount == 0) || group == null) {
            group?.visibility = View.GONE
        }

    }

    /**
     * On load it shows the container and runs onComplete. On error it only logs, so the container
     * stays GONE and onComplete is never called for that banner.
     */
    private class BannerAdListener(
        private val group: ViewGroup,
        private val onComplete: (() -> Unit)?
    ) :
        com.facebook.ads.AdListener {
        override fun onError(ad: com.facebook.ads.Ad?, adError: com.facebook.ads.AdError) {
            AppLogger.log(
                "MUSIC_IPTV",
                "=======>setUpBanner=" + adError.errorMessage
            )
        }

        override fun onAdLoaded(ad: com.facebook.ads.Ad?) {
            group.visibility = View.VISIBLE
            onComplete?.invoke()
        }

        override fun onAdClicked(ad: com.facebook.ads.Ad?) {}

        override fun onLoggingImpression(ad: com.facebook.ads.Ad?) {}
    }

    /**
     * Every enabled, online call builds a fresh InterstitialAd and starts loading it. onComplete
     * is reached in one of three ways: a load error, a dismissal after showing, or the timeout
     * task. When disabled or offline, it runs at once.
     */
    override fun showInterstitialAd(
        enable: Boolean,
        onComplete: (() -> Unit)?
    ) {
        if(SystemHelper.isNetworkConnected(getContext()) && enable){
            interstitialAd = com.facebook.ads.InterstitialAd(getContext(), getInterstitialId())
            val listener= object : InterstitialAdListener {

                override fun onInterstitialDisplayed(ad: com.facebook.ads.Ad?) {
                }

                override fun onAdLoaded(ad: com.facebook.ads.Ad?) {
                    // Clears every pending task on the shared handler, which cancels the timeout
                    // so the loaded ad is not destroyed while on screen.
                    getHandler().removeCallbacksAndMessages(null)
                    try {
                        interstitialAd?.show()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onAdClicked(ad: com.facebook.ads.Ad?) {
                }

                override fun onError(ad: com.facebook.ads.Ad?, e: com.facebook.ads.AdError?) {
                    AppLogger.log(
                            "MUSIC_IPTV",
                            "=======>showInterstitialAd=" + e?.errorMessage
                    )
                    // Cancels the timeout before completing, so onComplete is not run a second
                    // time by the delayed task.
                    getHandler().removeCallbacksAndMessages(null)
                    onComplete?.invoke()
                }

                override fun onInterstitialDismissed(ad: com.facebook.ads.Ad?) {
                    getHandler().removeCallbacksAndMessages(null)
                    onComplete?.invoke()
                }

                override fun onLoggingImpression(ad: com.facebook.ads.Ad?) {

                }
            }
            // CacheFlag.ALL asks the SDK to cache all of the ad's assets before it reports a load.
            interstitialAd?.loadAd(interstitialAd!!.buildLoadAdConfig().withAdListener(listener).withCacheFlags(CacheFlag.ALL).build())
            // Give up on the ad once the timeout has passed
            getHandler().postDelayed({
                interstitialAd?.destroy()
                onComplete?.invoke()
            }, getInterstitialTimeout())
        } else {
            onComplete?.invoke()
        }
    }

    /**
     * The loop ad object is created once and reused for every later load; each load passes the
     * current loopListener. Failures are caught and printed, and nothing is loaded while offline.
     */
    override fun loadLoopInterstitialAd() {
        try {
            if (SystemHelper.isNetworkConnected(getContext())) {
                if (loopInterstitialAd == null) {
                    loopInterstitialAd = InterstitialAd(getContext(), getInterstitialId())
                }
                loopInterstitialAd?.loadAd(loopInterstitialAd!!.buildLoadAdConfig().withAdListener(loopListener).build())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * If there is no loaded ad, it completes immediately so the caller's flow is not blocked.
     * Otherwise it replaces loopListener and shows the ad. The new listener reaches the SDK only
     * through the next loadLoopInterstitialAd call.
     */
    override fun showLoopInterstitialAd(onComplete: (() -> Unit)?) {
        if (loopInterstitialAd == null || !loopInterstitialAd!!.isAdLoaded) {
            onComplete?.invoke()
            return
        }

        loopListener = object : InterstitialAdListener {
            override fun onInterstitialDisplayed(ad: com.facebook.ads.Ad?) {
            }

            override fun onAdLoaded(ad: com.facebook.ads.Ad?) {

            }

            override fun onAdClicked(ad: com.facebook.ads.Ad?) {
            }

            override fun onError(ad: com.facebook.ads.Ad?, e: com.facebook.ads.AdError?) {
                AppLogger.log("MUSIC_IPTV", "=======>showLoopInterstitialAd=$e")
            }

            // On dismissal, and only while the manager is not stopped and the ad still exists, the
            // callback runs and the next load starts. This keeps the show/reload loop going.
            override fun onInterstitialDismissed(ad: com.facebook.ads.Ad?) {
                try {
                    if (!isStopped() && loopInterstitialAd != null) {
                        onComplete?.invoke()
                        loadLoopInterstitialAd()

                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onLoggingImpression(ad: com.facebook.ads.Ad?) {
            }

        }
        loopInterstitialAd!!.show()
    }

    /**
     * Stateless helpers: everything native loading needs travels through parameters and the
     * listener's fields.
     */
    companion object NativeAdHelper {

        /**
         * The layout is inflated without attaching it, then added to facebookAdLayout by hand; its
         * root must be a LinearLayout or the cast throws, and the exception is only printed.
         * onLoadNative receives the view before its fields are filled.
         */
        private fun inflateNativeAd(context: Context, nativeAdLayout: Int, facebookAdLayout: NativeAdLayout,
                                    ad: com.facebook.ads.NativeAd, onLoadNative: ((View) -> Unit)?) {
            try {
                val adView =
                    LayoutInflater.from(context)
                        .inflate(nativeAdLayout, facebookAdLayout, false) as LinearLayout
                facebookAdLayout.addView(adView)
                onLoadNative?.invoke(adView)

                // Create native UI using the ad metadata.
                val adChoicesIconColor =
                    ContextCompat.getColor(context, R.color.ads_choice_icon_color)
                // Drops any earlier click registration for this ad before registering the new
                // views below.
                ad.unregisterView()
                val adChoicesContainer = adView.findViewById<LinearLayout>(R.id.ad_choices_container)
                val adOptionsView =
                    com.facebook.ads.AdOptionsView(context, ad, facebookAdLayout)
                adOptionsView.setIconColor(adChoicesIconColor)
                // Clearing the container first keeps repeated inflation from stacking several
                // AdChoices icons.
                adChoicesContainer.removeAllViews()
                adChoicesContainer.addView(adOptionsView, 0)

                // Set the Text.
                val nativeAdTitle = adView.findViewById<TextView>(R.id.native_ad_title)
                val nativeAdMedia = adView.findViewById<MediaView>(R.id.native_ad_media)
                val nativeAdSocialContext =
                    adView.findViewById<TextView>(R.id.native_ad_social_context)
                val nativeAdBody = adView.findViewById<TextView>(R.id.native_ad_body)
                val sponsoredLabel = adView.findViewById<TextView>(R.id.native_ad_sponsored_label)
                val nativeAdCallToAction = adView.findViewById<Button>(R.id.native_ad_call_to_action)
                nativeAdTitle.text = ad.advertiserName
                nativeAdBody.text = ad.adBodyText
                nativeAdSocialContext.text = ad.adSocialContext
                // INVISIBLE rather than GONE keeps the button's space in the layout when the ad
                // has no call to action.
                nativeAdCallToAction.visibility =
                    if (ad.hasCallToAction()) View.VISIBLE else View.INVISIBLE
                nativeAdCallToAction.text = ad.adCallToAction
                sponsoredLabel.text = ad.sponsoredTranslation

                // Create a list of clickable views
                val clickableViews: MutableList<View> = ArrayList()
                clickableViews.add(nativeAdTitle)
                clickableViews.add(nativeAdCallToAction)

                // Register the Title and CTA button to listen for clicks.
                ad.registerViewForInteraction(
                    adView,
                    nativeAdMedia,
                    clickableViews
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Returns the NativeAd as soon as loading starts, before any result, so the caller can
         * keep a reference. Inflation happens later in NativeAdLoadListener.
         */
        fun loadNativeAd(context: Context, nativeAdLayout: Int, nativeAdId: String,
                         facebookAdLayout: NativeAdLayout, view: TextView?, onLoadNative: ((View) -> Unit)?
        ): com.facebook.ads.NativeAd {
            val nativeAd = com.facebook.ads.NativeAd(context, nativeAdId)
            nativeAd
                .loadAd(
                    nativeAd.buildLoadAdConfig()
                        .withAdListener(NativeAdLoadListener(view,
                            context, nativeAdLayout, facebookAdLayout, nativeAd, onLoadNative))
                        .withMediaCacheFlag(NativeAdBase.MediaCacheFlag.ALL)
                        .build()
                )
            return nativeAd
        }
        private class NativeAdLoadListener(private val view: TextView?,
                                           private val context: Context, private val nativeAdLayout: Int,
                                           private val facebookAdLayout: NativeAdLayout, private val nativeAd: com.facebook.ads.NativeAd,
                                           private val onLoadNative: ((View) -> Unit)?
        ) :
            com.facebook.ads.NativeAdListener {
            /**
             * Errors are ignored: facebookAdLayout stays empty and the optional TextView keeps its
             * visibility.
             */
            override fun onError(ad: com.facebook.ads.Ad?, adError: com.facebook.ads.AdError?) {

            }

            /**
             * On success the optional TextView is hidden, then the ad's layout is inflated into
             * facebookAdLayout.
             */
            override fun onAdLoaded(ad: com.facebook.ads.Ad?) {
                try {
                    view?.visibility = View.GONE
                    NativeAdHelper.inflateNativeAd(
                        context,
                        nativeAdLayout, facebookAdLayout,
                        nativeAd, onLoadNative
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onAdClicked(ad: com.facebook.ads.Ad?) {}

            override fun onLoggingImpression(ad: com.facebook.ads.Ad?) {}

            override fun onMediaDownloaded(ad: com.facebook.ads.Ad?) {}
        }

    }
}
