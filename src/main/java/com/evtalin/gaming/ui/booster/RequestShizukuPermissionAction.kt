/*
 * No-argument action that passes a Shizuku permission request to the view model.
 */
package com.evtalin.gaming.ui.booster

import com.evtalin.gaming.ui.MainViewModel

internal class RequestShizukuPermissionAction(private val vm: MainViewModel) : () -> Unit {
    override fun invoke() {
        vm.requestShizukuPermission()
    }
}
