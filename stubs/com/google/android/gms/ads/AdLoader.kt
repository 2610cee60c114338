// Stand-in for Google Mobile Ads' AdLoader (see stubs/com/google/android/gms/ads/MobileAds.kt):
// every native load delivers an ad.
package com.google.android.gms.ads

import android.content.Context
import com.google.android.gms.ads.nativead.NativeAd

class AdLoader private constructor(private val onAd: (NativeAd) -> Unit, private val listener: AdListener?) {
    fun loadAd(request: AdRequest) {
        adHandler.post {
            onAd(NativeAd("EVTALIN", "Anuncio de prueba", "Abrir"))
            listener?.onAdLoaded()
        }
    }

    /**
     * Context and ad unit id are ignored here; the real builder loads ads for that unit.
     */
    class Builder(context: Context, adUnitId: String) {
        private var onAd: (NativeAd) -> Unit = {}
        private var listener: AdListener? = null
        fun forNativeAd(block: (NativeAd) -> Unit) = apply { onAd = block }
        fun withAdListener(value: AdListener) = apply { listener = value }
        fun build() = AdLoader(onAd, listener)
    }
}
