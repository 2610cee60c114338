/*
 * Counts consecutive banner load failures and schedules a fresh load on the view after each one,
 * waiting longer after every failure; a successful load clears the count.
 */
package com.evtalin.gaming.ui

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

class BannerAdListener(private val view: AdView) : AdListener() {
    private var attempts = 0

    override fun onAdFailedToLoad(error: LoadAdError) {
        super.onAdFailedToLoad(error)
        attempts++
        // Retry up to 5 times with a growing delay, capped at 30 seconds.
        if (attempts <= 5) {
            view.postDelayed(
                { view.loadAd(AdRequest.Builder().build()) },
                (3000L * attempts).coerceAtMost(30000L),
            )
        }
    }

    override fun onAdLoaded() {
        super.onAdLoaded()
        // Resetting here gives a later run of failures the full five retries again.
        attempts = 0
    }
}
