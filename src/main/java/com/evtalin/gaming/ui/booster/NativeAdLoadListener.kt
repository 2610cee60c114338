/*
 * Load listener that, on failure, clears the held native ad and raises the failure flag in shared
 * Compose state. Composables that observe either state then recompose. A successful load is not
 * handled here.
 */
package com.evtalin.gaming.ui.booster

import androidx.compose.runtime.MutableState
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd

internal class NativeAdLoadListener(
    private val nativeAd: MutableState<NativeAd?>,
    private val failed: MutableState<Boolean>,
) : AdListener() {
    override fun onAdFailedToLoad(error: LoadAdError) {
        nativeAd.value = null
        failed.value = true
    }
}
