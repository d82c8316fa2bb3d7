// Stand-in for the ad network SDK's native ad listener (com.facebook.ads).
package com.facebook.ads;

public interface NativeAdListener extends AdListener {
    void onMediaDownloaded(Ad ad);
}
