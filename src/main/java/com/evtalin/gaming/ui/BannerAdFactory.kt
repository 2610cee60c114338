/*
 * Builds a standard banner AdView for a context, gives it a listener that retries failed loads,
 * and requests its first ad before returning it.
 */
package com.evtalin.gaming.ui

import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

internal object BannerAdFactory : (Context) -> AdView {
    override fun invoke(context: Context): AdView {
        val v =
            AdView(context).apply {
                setAdSize(AdSize.BANNER)
                adUnitId = "ca-app-pub-0000000000000000/0000000000"
                // The listener gets this view so it can post its own reload requests.
                adListener = BannerAdListener(this)
            }
        v.loadAd(AdRequest.Builder().build())
        return v
    }
}
