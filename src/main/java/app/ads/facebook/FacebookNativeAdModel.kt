package app.ads.facebook

import com.facebook.ads.NativeAd
import com.music.data.model.BaseNativeAdModel

/**
 * An ad row's native ad, destroyed with its screen.
 */
class FacebookNativeAdModel(var ad: NativeAd? = null) : BaseNativeAdModel() {
    /**
     * Nulling the ad makes a second call do nothing, so rebinding a row or destroying the screen
     * twice is harmless.
     */
    override fun onDestroyAds() {
        ad?.destroy()
        ad = null
    }
}
