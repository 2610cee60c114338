/*
 * Starts the Shizuku app through its launch intent, and does nothing when the package manager
 * finds none, as when the app is absent.
 */
package com.evtalin.gaming.ui.booster

import android.app.Activity
import android.content.Context

internal class OpenShizukuAction(
    private val context: Context,
    private val activity: Activity
) : () -> Unit {
    override fun invoke() {
        val launch = context.packageManager.getLaunchIntentForPackage("moe.shizuku.privileged.api")
        if (launch != null) {
            activity.startActivity(launch)
        }
    }
}
