/*
 * Click handler for one tab. It first makes the tab current, then refreshes device data only for
 * the dashboard, and may show an interstitial for every tab except PRO, even when that tab is
 * already selected.
 */
package com.evtalin.gaming.ui

import android.app.Activity
import androidx.compose.runtime.MutableState

internal class EvtaLinTabSelect(
    private val tab: Tab,
    private val vm: MainViewModel,
    private val activity: Activity,
    private val tabState: MutableState<Tab>,
) : () -> Unit {
    override fun invoke() {
        tabState.value = tab
        if (tab == Tab.DASHBOARD) vm.refreshDevice()
        if (tab != Tab.PRO) {
            vm.maybeInterstitial(activity)
        }
    }
}
