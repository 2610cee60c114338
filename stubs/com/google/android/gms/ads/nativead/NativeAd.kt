// Stand-in for Google Mobile Ads' native ads (see stubs/com/google/android/gms/ads/MobileAds.kt):
// a loaded native ad carries plain texts; the views are plain Android views.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.view.View
import android.widget.FrameLayout

class NativeAd(val headline: String, val body: String, val callToAction: String) {
    fun destroy() {}
}

class MediaView(context: Context) : FrameLayout(context)

class NativeAdView(context: Context) : FrameLayout(context) {
    var headlineView: View? = null
    var bodyView: View? = null
    var mediaView: MediaView? = null
    var callToActionView: View? = null
    var nativeAd: NativeAd? = null
        private set
    fun setNativeAd(ad: NativeAd) { nativeAd = ad }
}
