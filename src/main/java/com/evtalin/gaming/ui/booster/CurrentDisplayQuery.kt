/*
 * Suspending function that gets the held activity's current display state from the view model's
 * graphics tool, for callers that run it in a coroutine.
 */
package com.evtalin.gaming.ui.booster

import android.app.Activity

import com.evtalin.gaming.data.DisplayState
import com.evtalin.gaming.ui.MainViewModel

import kotlinx.coroutines.CoroutineScope

internal class CurrentDisplayQuery(
    private val vm: MainViewModel,
    private val activity: Activity
) : suspend (CoroutineScope) -> DisplayState {
    override suspend fun invoke(scope: CoroutineScope): DisplayState {
        return vm.gfxTool().currentDisplay(activity)
    }
}
