// Stand-in for Google Mobile Ads' rewarded ads (see stubs/com/google/android/gms/ads/MobileAds.kt):
// showing one grants the reward, then dismisses it.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAd
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.adHandler

class RewardItem(val type: String, val amount: Int)

fun interface OnUserEarnedRewardListener { fun onUserEarnedReward(item: RewardItem) }

abstract class RewardedAdLoadCallback {
    open fun onAdLoaded(ad: RewardedAd) {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

class RewardedAd private constructor() : FullScreenAd() {
    fun show(activity: Activity, listener: OnUserEarnedRewardListener) {
        // The reward is always type reward, amount 1; the real SDK takes both from the ad unit's
        // settings.
        listener.onUserEarnedReward(RewardItem("reward", 1))
        dismiss()
    }

    companion object {
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) {
            adHandler.post { callback.onAdLoaded(RewardedAd()) }
        }
    }
}
