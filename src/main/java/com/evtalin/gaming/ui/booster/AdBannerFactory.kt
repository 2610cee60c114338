/*
 * Builds a banner-sized ad view, starts a load at once, and returns the view before that load
 * finishes. After each failure the listener asks for another ad, up to four times. The counter is
 * captured per call, so each created view keeps its own count.
 */
package com.evtalin.gaming.ui.booster

import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

private object AdBannerFactory : (Context) -> AdView {
    override fun invoke(context: Context): AdView {
        val adView = AdView(context)
        adView.adSize = AdSize.BANNER
        adView.adUnitId = "ca-app-pub-0000000000000000/0000000000"
        var failCount = 0
        adView.adListener = object : AdListener() {
            override fun onAdFailedToLoad(error: LoadAdError) {
                // Hasta 4 reintentos con backoff lineal (máximo 30 s por intento).
                failCount++
                if (failCount <= 4) {
                    // Failures one to four wait 4, 8, 12 and 16 s.
                    val delayMs = (failCount * 4000L).coerceAtMost(30_000L)
                    adView.postDelayed({ adView.loadAd(AdRequest.Builder().build()) }, delayMs)
                }
            }
        }
        adView.loadAd(AdRequest.Builder().build())
        return adView
    }
}
