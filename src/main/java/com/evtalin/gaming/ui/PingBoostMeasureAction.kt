/*
 * Adapts the view model's measurePing call into a plain no-argument callback.
 */
package com.evtalin.gaming.ui

internal class PingBoostMeasureAction(
    private val vm: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.measurePing()
    }
}
