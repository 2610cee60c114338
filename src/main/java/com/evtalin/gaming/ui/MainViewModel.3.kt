package com.evtalin.gaming.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.evtalin.core.model.FeatureKey
import com.evtalin.core.model.GameApp
import com.evtalin.gaming.AppContainer
import com.evtalin.gaming.data.GameCoach
import com.evtalin.gaming.data.GfxConfig
import com.evtalin.gaming.data.GfxTool
import com.evtalin.gaming.data.HudService
import com.evtalin.gaming.data.ShizukuBridge
import com.evtalin.gaming.data.Toolbox
import com.evtalin.gaming.data.UltraState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class MainViewModel(internal val appContainer: AppContainer) : ViewModel() {

    internal val _state = MutableStateFlow(MainUiState())
    private var ultraState = UltraState()

    // First selected package that matches an installed game
    fun selectedGame(): GameApp? {
        val value = _state.value
        // Keeps the order of selectedGames and skips packages missing from the loaded game list,
        // so this is null until refreshAll has filled games.
        return value.selectedGames.firstNotNullOfOrNull { pkg -> value.games.find { it.packageName == pkg } }
    }

    fun selectGame(app: GameApp) {
        // The profile and config are read into the state right away, while the selection itself is
        // persisted later in a coroutine.
        _state.value = _state.value.copy(
            gfxProfileKey = appContainer.gfx.savedKey(app.packageName),
            gfxConfig = appContainer.gfx.config(app.packageName)
        )
        viewModelScope.launch { appContainer.settings.selectGame(app.packageName) }
    }

    fun removeSelectedGame(pkg: String) {
        viewModelScope.launch { appContainer.settings.removeGame(pkg) }
    }

    fun addGameByPackage(pkg: String): Boolean {
        val clean = pkg.trim()
        if (clean.isBlank()) return false
        // Only packages with a launcher entry are accepted, and true is returned before the
        // selection has been persisted.
        return if (appContainer.appContext.packageManager.getLaunchIntentForPackage(clean) != null) {
            viewModelScope.launch { appContainer.settings.selectGame(clean) }
            true
        } else {
            false
        }
    }

    fun setGfxProfile(key: String) {
        // Does nothing while no selected package matches an installed game.
        val pkg = selectedGame()?.packageName ?: return
        appContainer.gfx.restoreProfile(pkg, key)
        _state.value = _state.value.copy(gfxProfileKey = key, gfxConfig = appContainer.gfx.config(pkg))
    }

    fun updateGfxConfig(transform: (GfxConfig) -> GfxConfig) {
        val pkg = selectedGame()?.packageName ?: return
        val updated = transform(_state.value.gfxConfig)
        appContainer.gfx.saveConfig(pkg, updated)
        // Any manual edit is saved under the package and marks the profile as "CUSTOM".
        _state.value = _state.value.copy(gfxProfileKey = "CUSTOM", gfxConfig = updated)
    }

    fun shizukuGranted(): Boolean = ShizukuBridge.isGranted()

    fun requestShizukuPermission() {
        ShizukuBridge.requestPermission()
        refreshShizuku()
    }

    fun toolbox(): Toolbox = appContainer.toolbox
    fun gfxTool(): GfxTool = appContainer.gfx

    fun openGameSettings(app: GameApp) {
        appContainer.games.openAppDetails(app)
    }

    fun refreshAll() {
        viewModelScope.launch {
            val metrics = appContainer.metrics.snapshot()
            val capabilities = appContainer.capabilities.read()
            // Only the game list is loaded on IO; metrics and capabilities are read on the scope's
            // main dispatcher.
            val games = withContext(Dispatchers.IO) { loadGameList() }
            appContainer.analytics.add(metrics)
            // Copies from the current value after the suspension, so fields changed during loading
            // are kept.
            _state.value = _state.value.copy(
                deviceMetrics = metrics,
                games = games,
                capabilities = capabilities,
                coachTips = GameCoach.tips(metrics, capabilities),
                healthScore = computeHealthScore(metrics)
            )
        }
    }

    fun sampleAnalytics() {
        appContainer.analytics.add(appContainer.metrics.snapshot())
        _state.value = _state.value.copy(deviceMetrics = appContainer.metrics.snapshot())
    }

    fun clearAnalytics() {
        appContainer.analytics.clear()
    }

    fun toggleFavorite(app: GameApp) {
        viewModelScope.launch { appContainer.settings.toggleFavorite(app.packageName) }
    }

    fun startUltra(activity: Activity) {
        // Keeps what apply returned so stopUltra can hand it back to restore.
        ultraState = appContainer.ultra.apply(activity, true)
        _state.value = _state.value.copy(ultraActive = true, engineStatus = "Ultra Mode activo")
    }

    fun stopUltra(activity: Activity) {
        appContainer.ultra.restore(activity, ultraState)
        // Reset after restoring, so a later stop passes only default values.
        ultraState = UltraState()
        _state.value = _state.value.copy(ultraActive = false, engineStatus = "Ultra Mode desactivado")
    }

    fun requestDndAccess() {
        runCatching { appContainer.appContext.startActivity(appContainer.ultra.dndAccessIntent()) }
    }

    fun startHud() {
        HudService.start(appContainer.appContext)
        _state.value = _state.value.copy(hudActive = true)
    }

    fun stopHud() {
        HudService.stop(appContainer.appContext)
        _state.value = _state.value.copy(hudActive = false)
    }

    fun openOverlaySettings() {
        // The package URI opens the overlay screen for this app, and NEW_TASK is needed to start
        // from a non-Activity context.
        val intent = Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:${appContainer.appContext.packageName}")
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // A failed launch, such as no screen for this intent, is silently ignored.
        runCatching { appContainer.appContext.startActivity(intent) }
    }

    fun setUiFps(fps: Int) {
        _state.value = _state.value.copy(uiFps = fps)
    }

    // ── Monetization ───────────────────────────────────────────────────────

    fun isProOr(feature: FeatureKey): Boolean =
        appContainer.tempUnlocks.isUnlocked(feature, appContainer.license.isPro())

    fun buyPro(activity: Activity) {
        appContainer.payPal.start(activity)
    }

    fun handlePayPalReturn(data: Uri) {
        appContainer.payPal.handleReturn(data)
    }

    fun restore() {
        viewModelScope.launch {
            val id = appContainer.license.cachedPurchaseId()
            // A blank cached id counts as missing, and the user is asked for the id.
            if (!id.isNullOrBlank()) {
                appContainer.payPal.restore(id)
            } else {
                appContainer.license.setFree("Introduce el ID de tu compra de PayPal para restaurar")
            }
        }
    }

    fun restoreWithId(captureId: String) {
        appContainer.payPal.restore(captureId)
    }
}
