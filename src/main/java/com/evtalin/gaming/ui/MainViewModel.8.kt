package com.evtalin.gaming.ui

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.evtalin.core.model.FeatureKey
import com.evtalin.core.model.GameApp
import com.evtalin.gaming.AppContainer
import com.evtalin.gaming.data.GfxApplyResult
import com.evtalin.gaming.data.GfxConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class MainViewModel(private val c: AppContainer) : ViewModel() {

    private val _state = MutableStateFlow(MainUiState())

    private var displayConfirmJob: Job? = null
    private var pendingGameToLaunch: GameApp? = null

    // Cancels any pending display confirmation, restores the display and optionally launches the selected game.
    private fun restoreDisplayInternal(snackbar: String, launchGame: Boolean) {
        // The confirmation job is cancelled and the pending game cleared first, so a countdown
        // still running cannot start a second restore or launch afterwards.
        displayConfirmJob?.cancel()
        displayConfirmJob = null
        pendingGameToLaunch = null
        // The countdown goes back to 15 and toolBusy is set before the restore starts, so the
        // dialog closes at once and other tools stay blocked until the restore returns.
        _state.value = _state.value.copy(displayConfirmVisible = false, displayConfirmSeconds = 15, toolBusy = true)
        viewModelScope.launch {
            val result: GfxApplyResult = withContext(Dispatchers.IO) { c.displayOverride.restoreToPreviousOrDefault() }
            _state.value = _state.value.copy(
                lastAction = "Ajustes restaurados",
                lastOutput = result.lines,
                toolBusy = false,
                snackbar = snackbar,
            )
            // The launch waits until the restore has returned, and it reads the game selected at
            // that moment, not when the restore began.
            if (launchGame) {
                val app = selectedGame()
                if (app != null) {
                    startSession(app)
                }
            }
        }
    }

    fun restoreDisplay(activity: Activity) {
        withMonetagAd(activity, 10, {
            _state.value = _state.value.copy(toolBusy = true)
            viewModelScope.launch {
                val result = withContext(Dispatchers.IO) { c.displayOverride.restoreToPreviousOrDefault() }
                _state.value = _state.value.copy(
                    displayProfileKey = null,
                    displayInfo = c.displayOverride.infoText(null),
                    lastAction = "Restaurado / por defecto",
                    lastOutput = result.lines,
                    gfxApplied = false,
                    readBeforeTerminate = false,
                    toolBusy = false,
                    snackbar = "Pantalla restaurada / por defecto",
                )
            }
        }, { error ->
            _state.value = _state.value.copy(snackbar = "$error No se restauró nada.")
        })
    }


    fun runTool(key: String, activity: Activity) {
        withMonetagAd(activity, 10, {
            performTool(key, activity)
        }, { error ->
            _state.value = _state.value.copy(snackbar = "$error Herramienta no ejecutada.")
        })
    }

    private fun performTool(key: String, activity: Activity) {
        // While a tool is running, a new request is dropped, not queued.
        if (_state.value.toolBusy) return
        _state.value = _state.value.copy(toolBusy = true)
        viewModelScope.launch {
            val result: Pair<String, List<String>> = withContext(Dispatchers.IO) {
                // Any failure from the tool becomes an output line, so toolBusy is always reset
                // when the coroutine finishes. For example, key "clear_cache" shows as "clear
                // cache".
                runCatching {
                    c.tools.run(key, activity)
                }.getOrElse {
                    key.replace('_', ' ') to listOf("Error local: ${it.message ?: it.javaClass.simpleName}")
                }
            }
            _state.value = _state.value.copy(
                lastAction = result.first,
                lastOutput = result.second,
                toolBusy = false,
                snackbar = result.first,
            )
        }
    }

    fun importBackup(text: String, activity: Activity) {
        // Blank text is rejected before any ad is requested.
        if (text.isBlank()) {
            _state.value = _state.value.copy(snackbar = "Pega primero el texto de la copia.")
            return
        }
        withMonetagAd(activity, 10, {
            val restored = c.gfx.importBackup(text)
            val pkg = selectedGame()?.packageName
            _state.value = _state.value.copy(
                gfxKey = pkg?.let { c.gfx.savedKey(it) } ?: "BALANCED",
                gfxConfig = if (pkg.isNullOrBlank()) GfxConfig() else c.gfx.config(pkg),
                lastAction = "Perfiles importados",
                lastOutput = listOf("$restored entradas restauradas."),
                snackbar = "$restored perfiles restaurados",
            )
        }, { error ->
            _state.value = _state.value.copy(snackbar = error)
        })
    }

    fun requestRewardedThen(activity: Activity, feature: FeatureKey, action: () -> Unit) {
        // Pro users, and features that are already unlocked, run the action straight away without
        // an ad.
        if (c.license.isPro() || c.tempUnlocks.isUnlocked(feature, false)) {
            action()
            return
        }
        _state.value = _state.value.copy(pendingRewarded = feature, snackbar = "Cargando anuncio...")
        c.ads.showRewarded(activity) { earned ->
            viewModelScope.launch {
                if (earned) {
                    c.tempUnlocks.unlock(feature)
                    _state.value = _state.value.copy(snackbar = "Desbloqueado ${feature.label} durante 10 minutos.", pendingRewarded = null)
                    // The action runs only after the unlock is recorded, inside viewModelScope on
                    // the main dispatcher.
                    action()
                } else {
                    _state.value = _state.value.copy(snackbar = "No se completó el anuncio. No se aplicó nada.", pendingRewarded = null)
                }
            }
        }
    }

    fun requestRewarded(activity: Activity, feature: FeatureKey) {
        // For Pro users the feature is unlocked with no ad, and the snackbar and pendingRewarded
        // are left unchanged.
        if (c.license.isPro()) {
            c.tempUnlocks.unlock(feature)
            return
        }
        _state.value = _state.value.copy(pendingRewarded = feature, snackbar = "Loading ad…")
        c.ads.showRewarded(activity) { earned ->
            viewModelScope.launch {
                if (earned) c.tempUnlocks.unlock(feature)
                _state.value = _state.value.copy(
                    pendingRewarded = null,
                    snackbar = if (earned) "Unlocked ${feature.label} for 10 minutes." else "Ad not completed. Nothing was applied.",
                )
            }
        }
    }

    /**
     * modelClass is ignored, so this factory can only build MainViewModel.
     */
    class Factory(private val app: AppContainer) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = MainViewModel(app) as T
    }
}
