/*
 * Asks the view model to run a rewarded ad in the given activity for the ADVANCED_RAM feature key.
 */
package com.evtalin.gaming.ui

import android.app.Activity
import com.evtalin.core.model.FeatureKey

private class RewardedAdAction(private val vm: MainViewModel, private val activity: Activity) : () -> Unit {
    override fun invoke() {
        vm.requestRewarded(activity, FeatureKey.ADVANCED_RAM)
    }
}
