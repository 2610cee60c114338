// Stand-in for Google Mobile Ads' interstitial ads (see stubs/com/google/android/gms/ads/MobileAds.kt).
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAd
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.adHandler

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(ad: InterstitialAd) {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

class InterstitialAd private constructor() : FullScreenAd() {
    fun show(activity: Activity) = dismiss()

    companion object {
        // Load never fails here; the real SDK can call onAdFailedToLoad.
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) {
            adHandler.post { callback.onAdLoaded(InterstitialAd()) }
        }
    }
}
