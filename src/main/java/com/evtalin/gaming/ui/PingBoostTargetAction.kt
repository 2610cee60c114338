/*
 * Binds a fixed index, so invoking it calls setPingTarget with that index.
 */
package com.evtalin.gaming.ui

internal class PingBoostTargetAction(
    private val vm: MainViewModel,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        vm.setPingTarget(index)
    }
}
