/*
 * Wraps the view model's cache clearing as a no-argument UI callback.
 */
package com.evtalin.gaming.ui

private class ClearCacheAction(private val vm: MainViewModel) : () -> Unit {
    override fun invoke() {
        vm.clearCache()
    }
}
