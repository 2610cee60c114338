/*
 * Adapts the view model's device refresh into a no-argument callback.
 */
package com.evtalin.gaming.ui

private class RefreshDeviceAction4(private val vm: MainViewModel) : () -> Unit {
    override fun invoke() {
        vm.refreshDevice()
    }
}
