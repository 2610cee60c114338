/*
 * Adapts the view model's pingBoost call into a plain no-argument callback.
 */
package com.evtalin.gaming.ui

internal class PingBoostPingAction(
    private val vm: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.pingBoost()
    }
}
