/*
 * Invokes the wrapped action, then calls maybeInterstitial with the activity once the action
 * returns.
 */
package com.evtalin.gaming.ui

import android.app.Activity

class RunFreeActionCallback(private val action: () -> Unit, private val viewModel: MainViewModel, private val activity: Activity) {
    operator fun invoke() {
        action()
        viewModel.maybeInterstitial(activity)
    }
}
