/*
 * Runs the GFX apply on the IO dispatcher, using Shizuku when it is granted, reports the result in
 * state, then starts confirmation for this game.
 */
package com.evtalin.gaming.ui

import android.app.Activity
import com.evtalin.core.model.GameApp
import com.evtalin.gaming.data.ShizukuBridge
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Applies the selected GFX config, frees own caches and asks the user to confirm the change. */
internal suspend fun MainViewModel.applyGfxAndLaunchWork(game: GameApp, activity: Activity) {
    val selection = _state.value.gfxConfig
    val result = withContext(Dispatchers.IO) {
        c.gfx.apply(activity, game.packageName, selection, ShizukuBridge.isGranted())
    }
    // Integer division truncates to whole KB, so a value of 5_000 from clearOwnCaches shows as 4
    // KB.
    val cacheFreedKb = withContext(Dispatchers.IO) { c.metrics.clearOwnCaches() / 1_024L }
    // first() throws on an empty preset list; runCatching swallows that and any warm-up failure,
    // so the state update still runs.
    runCatching {
        c.ping.warmUp(c.ping.presets.first())
    }
    _state.value = _state.value.copy(
        gfxBusy = false,
        gfxApplyLines = result.lines + "Caché liberada: $cacheFreedKb KB",
        gfxSavedOnly = result.savedOnly,
        snackbar = "GFX aplicado. Confirma en 15 s para conservarlo.",
    )
    startDisplayConfirmation(game)
}
