package com.evtalin.gaming.ui

import android.app.Activity
import android.view.WindowManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evtalin.core.model.DeviceSnapshot
import com.evtalin.core.model.FeatureKey
import com.evtalin.core.model.GameApp
import com.evtalin.gaming.AppContainer
import com.evtalin.gaming.data.GameCoach
import com.evtalin.gaming.data.PingBooster
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class MainViewModel(
    internal val appContainer: AppContainer
) : ViewModel() {
    /** While true, section-change ads are skipped. */
    private var adGateActive = false

    private val _state = MutableStateFlow(MainUiState())

    /** Interstitial — shows at most once per interval. */
    fun maybeInterstitial(activity: Activity): Boolean {
        return appContainer.ads.maybeShowInterstitial(activity, appContainer.license.isPro())
    }

    fun prepareAds(activity: Activity) {
        appContainer.ads.prepare(activity)
    }
    // -----------------------------------------------------------------------
    // Ad placements — delegates to withMonetagAd.
    // -----------------------------------------------------------------------

    /** Placement 10: shown after an unlock. */
    private fun showAdAfterUnlock(activity: Activity) {
        withMonetagAd(
            activity,
            placement = 10,
            onSuccess = { },
            onError = { _ -> }
        )
    }

    /** Placement 5: shown when the user changes section. */
    fun onSectionChanged(activity: Activity) {
        // Skip while an ad gate is active.
        if (adGateActive) return
        // Check interstitial interval first
        maybeInterstitial(activity)
        // Then the Monetag placement
        withMonetagAd(
            activity,
            placement = 5,
            onSuccess = { /* no-op */ },
            onError = { _ -> /* no-op */ }
        )
    }

    /** Placement 15: manual support ad. */
    fun showAd(activity: Activity) {
        withMonetagAd(
            activity,
            placement = 15,
            onSuccess = {
                _state.value = _state.value.copy(
                    snackbar = "¡Gracias por apoyar EVTALIN!"
                )
            },
            onError = { err ->
                _state.value = _state.value.copy(snackbar = err)
            }
        )
    }

    fun setLanguage(code: String) {
        // Persisted asynchronously, so the value is not stored yet when this returns.
        viewModelScope.launch { appContainer.settings.setLanguage(code) }
    }

    /** Change interstitial rate limiter interval. */
    fun setInterstitialInterval(ms: Long) {
        viewModelScope.launch { appContainer.settings.setInterstitialIntervalMs(ms) }
    }

    fun clearSnackbar() {
        _state.value = _state.value.copy(snackbar = null)
    }

    fun clearCache() {
        // Any total under 1024 gives 0 and the "No cache to clear" message.
        val freed = appContainer.metrics.clearOwnCaches() / 1024
        _state.value = _state.value.copy(
            metrics = appContainer.metrics.snapshot(),
            snackbar = if (freed > 0) "Freed $freed KB" else "No cache to clear"
        )
    }

    // Weighted 0..100 score from free RAM, battery temperature, charge and free storage.
    private fun computeHealthScore(d: DeviceSnapshot): Int {
        val ram = (100 - d.usedRamPercent).coerceIn(0, 100)
        // Each degree above 30 C costs 4 points, so 30 C or cooler scores 100, 40 C scores 60 and
        // 55 C or hotter scores 0.
        val batt = (100 - ((d.batteryTemperatureC - 30f) * 4f)).coerceIn(0f, 100f)
        // While charging, the charge term counts as a full 100 whatever the level.
        val charge = if (d.isCharging) 100 else d.batteryPercent
        val storage = (100 - d.storageUsedPercent).coerceIn(0, 100)
        // The weights sum to 1.0. For example, 40% RAM used, 35 C, 50% charge not charging and 70%
        // storage used give 21 + 24 + 7.5 + 6 = 58.5, and toInt truncates that to 58.
        return (ram * 0.35f + batt * 0.30f + charge * 0.15f + storage * 0.20f).toInt().coerceIn(0, 100)
    }

    fun runBoost(activity: Activity) {
        if (_state.value.boostRunning) return
        // The boost runs only after the ad succeeds. On error, only the message is shown.
        withMonetagAd(
            activity,
            placement = 10,
            onSuccess = { performBoost(activity) },
            onError = { err -> _state.value = _state.value.copy(snackbar = "$err Boost no aplicado.") }
        )
    }

    private fun performBoost(activity: Activity) {
        // Set before the coroutine starts so runBoost returns early during the work, and the
        // previous result is cleared.
        _state.value = _state.value.copy(boostRunning = true, boostResult = null)
        viewModelScope.launch {
            // Run the freeing work off the main thread.
            val freedKb = withContext(Dispatchers.IO) { appContainer.metrics.clearOwnCaches() / 1024 }
            // An empty preset list makes first() throw, which runCatching also swallows.
            runCatching { appContainer.ping.warmUp(appContainer.ping.presets.first()) } // failures are ignored
            val snap = appContainer.metrics.snapshot()
            val caps = appContainer.capabilities.read()
            appContainer.analytics.add(snap)
            _state.value = _state.value.copy(
                boostRunning = false,
                metrics = snap,
                capabilities = caps,
                tips = GameCoach.tips(snap, caps),
                healthScore = computeHealthScore(snap),
                boostResult = "Cache liberada: ${freedKb} KB  |  RAM libre: ${100 - snap.usedRamPercent}%  |  ${snap.batteryTemperatureC} C",
                snackbar = "Boost completado"
            )
            // Runs after the state update, so the result is already set when an interstitial may
            // appear.
            maybeInterstitial(activity)
        }
    }

    // ===== Session tracking =====

    fun startSession(app: GameApp) {
        viewModelScope.launch {
            appContainer.sessions.startSession(app.packageName, app.label)
            appContainer.games.launch(app)
            _state.value = _state.value.copy(snackbar = "Session started: ${app.label}")
        }
    }

    fun endSession() {
        // Stop VPN + watchdog when session ends
        stopVpn()
        // VPN, watchdog and low-latency mode stop at once, before the session is saved.
        stopVpnWatchdog()
        // Clear low-latency ad mode
        appContainer.ads.setLowLatency(false)
        viewModelScope.launch {
            val s = appContainer.sessions.endSession()
            // Game mode is cleared here only when a session was actually ended.
            if (s != null) {
                _state.value = _state.value.copy(
                    gameModeOn = false,
                    snackbar = "Session saved: ${s.durationMinutes} min"
                )
            }
        }
    }

    // ===== Game mode =====

    fun startGameMode(activity: Activity) {
        // Without Pro or this feature unlocked, the screen flag and low-latency mode are not
        // applied until the rewarded path runs.
        if (isProOr(FeatureKey.AUTO_BOOST)) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            appContainer.ads.setLowLatency(true)
            _state.value = _state.value.copy(gameModeOn = true, snackbar = "Game Mode enabled")
        } else {
            // Not unlocked → request a rewarded ad
            requestRewarded(activity, FeatureKey.AUTO_BOOST)
        }
    }

    fun stopGameMode(activity: Activity) {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        appContainer.ads.setLowLatency(false)
        _state.value = _state.value.copy(gameModeOn = false, snackbar = "Game Mode disabled")
    }

    private fun currentTarget(): PingBooster.Target {
        // Clamps a stale index to the preset list. The list must be non-empty, because lastIndex
        // is then -1 and coerceIn throws.
        val idx = _state.value.pingTarget.coerceIn(0, appContainer.ping.presets.lastIndex)
        return appContainer.ping.presets[idx]
    }
}
