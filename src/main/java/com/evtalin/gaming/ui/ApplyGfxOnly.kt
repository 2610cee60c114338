/*
 * Applies the selected GFX config the same way as the apply-and-launch path, but the snackbar text
 * follows the current language and confirmation starts without a game.
 */
package com.evtalin.gaming.ui

import android.app.Activity
import com.evtalin.core.model.GameApp
import com.evtalin.gaming.data.ShizukuBridge
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainViewModel.applyGfxOnlyWork(
    game: GameApp,
    activity: Activity,
) {
    val selection = _state.value.gfxConfig
    // selection is read before switching to IO, so gfxConfig edits made while the apply runs do
    // not change what gets applied.
    val result = withContext(Dispatchers.IO) {
        c.gfx.apply(
            activity = activity,
            packageName = game.packageName,
            config = selection,
            useShizuku = ShizukuBridge.isGranted(),
        )
    }
    val freedKb = withContext(Dispatchers.IO) { c.metrics.clearOwnCaches() / 1_024 }
    runCatching { c.ping.warmUp(c.ping.presets.first()) }
    // gfxBusy only goes false after the apply, the cache clearing and the warm-up have all
    // finished.
    _state.value = _state.value.copy(
        gfxBusy = false,
        gfxApplyLines = result.lines + "Caché liberada: $freedKb KB",
        gfxSavedOnly = result.savedOnly,
        snackbar = tr(
            _state.value.language,
            "Resolución aplicada. Confirma en 15 s para conservarla.",
            "Resolution applied. Confirm within 15 s to keep it.",
        ),
    )
    // Only the resolution changed, so no game is launched after confirmation.
    startDisplayConfirmation(null)
}
