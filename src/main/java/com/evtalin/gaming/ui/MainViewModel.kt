/*
 * Keeps one UI state flow for the main screen and feeds it from device metrics, settings, license,
 * ads, sessions and two VPN tunnel paths. Every action reads _state.value and writes back a copy
 * with changed fields, so each field holds whatever was written last; the snackbar in particular
 * always shows the newest message. For free users, most actions go through withMonetagAd, which
 * runs onSuccess only after a completed ad and allows one active ad gate at a time, tracked by a
 * token; Pro users skip the ad. Ping Boost takes a ranked list of WARP endpoints, may ask Android
 * for VPN permission, waits for confirmed traffic, and then watches the tunnel, moving down the
 * list when an endpoint fails. Display changes start a 15 s confirmation that reverts them when it
 * runs out.
 */
package com.evtalin.gaming.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.WindowManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.evtalin.core.model.DeviceSnapshot
import com.evtalin.core.model.FeatureKey
import com.evtalin.core.model.GameApp
import com.evtalin.gaming.AppContainer
import com.evtalin.gaming.ads.MonetagAdEvents
import com.evtalin.gaming.data.GameCoach
import com.evtalin.gaming.data.GameVpnController
import com.evtalin.gaming.data.GfxApplyResult
import com.evtalin.gaming.data.GfxConfig
import com.evtalin.gaming.data.GfxTool
import com.evtalin.gaming.data.HudService
import com.evtalin.gaming.data.PingBooster
import com.evtalin.gaming.data.PingResult
import com.evtalin.gaming.data.ShizukuBridge
import com.evtalin.gaming.data.Toolbox
import com.evtalin.gaming.data.UltraState
import com.evtalin.gaming.data.VpnNode
import com.evtalin.gaming.data.WarpClient
import com.evtalin.gaming.data.WarpVpnController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * c is internal and is passed, together with this view model, to the collector classes and
 * package-level helpers used below.
 */
class MainViewModel(internal val c: AppContainer) : ViewModel() {

    /**
     * Every write in this class reads _state.value and replaces it with a copy. The UI only sees
     * the read-only state.
     */
    internal val _state = MutableStateFlow(MainUiState())
    val state: StateFlow<MainUiState> = _state.asStateFlow()

    /**
     * Game to start once the user keeps the new display settings. startDisplayConfirmation sets
     * it; keep, revert, timeout and restore clear it.
     */
    private var pendingGameToLaunch: GameApp? = null
    /**
     * Holds what c.ultra.apply returned so that stopUltra can pass it back to restore. It is reset
     * to a default value afterwards.
     */
    private var ultraState = UltraState()

    // Failover del túnel de juego: nodos ordenados, índice del intento
    // actual, número de rotaciones y watchdog del túnel.
    private var vpnRankedNodes: List<VpnNode> = emptyList()
    private var vpnNodeIndex = 0
    private var vpnFailovers = 0
    private var vpnWatchdogJob: Job? = null
    /**
     * The node and the direct RTT survive the Android permission round trip between requestVpn and
     * onVpnPermissionResult, and finishVpnBoost reads them.
     */
    private var pendingVpnNode: VpnNode? = null
    private var pendingVpnDirectRtt: Long? = null
    // Momento del último estado conectado con RTT medido.
    private var lastVpnRttAt = 0L
    // Intento actual de WARP: endpoint probado, config candidata y watchdog de caída.
    private var warpRankedEndpoints: List<WarpClient.EndpointRtt> = emptyList()
    private var warpEndpointIndex = 0
    /**
     * The registered profile with no endpoint chosen yet. Each attempt copies it with the host,
     * port and RTT of the current endpoint.
     */
    private var warpBaseProfile: WarpClient.WarpProfile? = null
    /**
     * Non-null only while an attempt waits to start or confirm. Both tunnel paths use request code
     * 2001, so onVpnPermissionResult uses this field to tell a WARP result from a game-tunnel
     * result.
     */
    private var warpPendingProfile: WarpClient.WarpProfile? = null
    private var warpPendingRtt: Long? = null
    private var warpWatchdogJob: Job? = null

    // Token de la cadena de medición de ping.
    private var pingChainToken = 0
    // Puerta del anuncio intersticial en curso y su token.
    private var adGateActive = false
    private var adGateToken = 0
    /**
     * Countdown job for the display confirmation. It is cancelled before a new countdown starts
     * and by keep, revert and restore.
     */
    private var displayConfirmJob: Job? = null

    /**
     * refreshGames runs first, while the selection still holds its default. The license is
     * initialized inside the coroutine before refreshAll, and the listeners are registered before
     * the first refreshShizuku.
     */
    init {
        refreshGames()
        viewModelScope.launch {
            // Si la licencia se inicializa bien no hace falta recuperar nada;
            // si no, se toma el purchaseId cacheado para el payPal.restore
            // de abajo.
            val cachedPurchaseId =
                if (c.license.initialize()) null
                else c.license.cachedPurchaseId()
            // refreshAll only launches its own coroutine. The interval sync below therefore does
            // not wait for the device and game data.
            refreshAll()
            // Sincroniza el intervalo de anuncios con el estado recién refrescado.
            c.ads.setInterval(_state.value.interstitialMs)
            // Recuperación de la compra: si PayPal está configurado y hay un
            // purchaseId guardado, se reconsulta la orden por su id.
            val recoveryId = cachedPurchaseId
            if (c.payPal.isConfigured() && !recoveryId.isNullOrBlank()) {
                c.payPal.restore(recoveryId)
            }
        }
        // Starts the long-lived collectors. Each one runs in viewModelScope until the view model
        // is cleared.
        collect()
        // Se refresca el estado de Shizuku al cambiar el permiso o el binder.
        ShizukuBridge.setOnPermissionChanged { granted ->
            refreshShizuku()
            // The snackbar notice is set after refreshShizuku, so it is copied onto the refreshed
            // Shizuku fields and those fields do not overwrite it.
            _state.value = _state.value.copy(
                snackbar = if (granted) "Permiso de Shizuku concedido" else "Permiso de Shizuku denegado"
            )
        }
        // A binder change refreshes the Shizuku fields without showing any notice.
        ShizukuBridge.setOnBinderChanged {
            refreshShizuku()
        }
        // First read of the Shizuku state, so the fields are filled before either listener fires.
        refreshShizuku()
        // Estado visible del túnel de optimización de juego (tarjeta + chip).
        GameVpnController.onStateChanged = { connected, nodeId, rttMs ->
            // Solo con el túnel conectado y un RTT medido se marca la hora
            // del último RTT válido.
            if (connected && rttMs != null) {
                lastVpnRttAt = System.currentTimeMillis()
            }
            _state.value = _state.value.copy(
                vpnActive = connected,
                vpnLabel = nodeId,
                vpnRttMs = rttMs
            )
        }
        // Número de endpoints WARP y núcleo VPN disponible.
        _state.value = _state.value.copy(
            vpnNodeCount = WarpClient.endpointCount(),
            warpMode = true
        )
        // Restaura resolución y DPI originales si quedaron alterados y avisa
        // al usuario cuando se aplicó.
        viewModelScope.launch {
            // Display restoration runs on the IO dispatcher. A null result, or one whose ok is
            // false, leaves the snackbar notice unchanged.
            val restored = withContext(Dispatchers.IO) { restoredGfx() }
            if (restored != null && restored.ok) {
                _state.value = _state.value.copy(
                    snackbar = "Tras reiniciar se restauraron resolución y DPI originales."
                )
            }
        }
    }

    // Re-evalúa el puente de Shizuku (instalado / disponible / concedido).
    private fun refreshShizuku() {
        // Replaces only the three Shizuku fields. All other state, including a pending snackbar,
        // stays as it was.
        _state.value = _state.value.copy(
            shizukuInstalled = ShizukuBridge.isInstalled(c.appContext),
            shizukuBinder = ShizukuBridge.isAvailable(),
            shizukuGrantedState = ShizukuBridge.isGranted()
        )
    }



    /**
     * Each source gets its own launch because collect suspends for as long as its flow is active.
     * A second collect placed in the same coroutine would never be reached.
     */
    private fun collect() {
        viewModelScope.launch { c.license.state.collect(LicenseSnapshotCollector(this@MainViewModel)) }
        viewModelScope.launch { c.ads.ready.collect { ready -> _state.value = _state.value.copy(adsReady = ready) } }
        viewModelScope.launch { c.ads.consentGranted.collect { granted -> _state.value = _state.value.copy(adsConsent = granted) } }
        viewModelScope.launch { c.tempUnlocks.unlocked.collect(FeatureKeysCollector(this@MainViewModel)) }
        // Any change to the selection reloads the GFX profile of the first game and rebuilds games.
        viewModelScope.launch { c.settings.selectedGames.collect(SelectedGamesCollector(this@MainViewModel)) }
        viewModelScope.launch {
            c.settings.language.collect { language ->
                _state.value = _state.value.copy(language = language)
            }
        }
        viewModelScope.launch { c.settings.interstitialIntervalMs.collect(IntervalCollector(this@MainViewModel)) }
        viewModelScope.launch { c.sessions.history.collect(GameSessionListCollector(this@MainViewModel)) }
        viewModelScope.launch { c.sessions.activeSession.collect(GameSessionCollector(this@MainViewModel)) }
        // PayPal events go straight into the snackbar, so a later message from any other action
        // replaces them.
        viewModelScope.launch { c.payPal.events.collect { event -> _state.value = _state.value.copy(snackbar = event) } }
        viewModelScope.launch { c.settings.favorites.collect { favorites -> _state.value = _state.value.copy(favorites = favorites) } }
        viewModelScope.launch { c.analytics.samples.collect(AnalyticsSamplesCollector(this@MainViewModel)) }
    }

    fun refreshDevice() {
        _state.value = _state.value.copy(device = c.metrics.snapshot())
    }

    /**
     * Passes the selection already held in state to mergeSelectedGames, which builds the games
     * list.
     */
    fun refreshGames() {
        mergeSelectedGames(_state.value.selectedGames)
    }

    // First selected package that matches an installed game
    fun selectedGame(): GameApp? {
        val value = _state.value
        // Selection order decides the result. For a selection [a, b] where only b is installed, b
        // is returned. The result is null when nothing matches or games is still empty.
        return value.selectedGames.firstNotNullOfOrNull { pkg -> value.games.find { it.packageName == pkg } }
    }

    /**
     * The GFX key and config are loaded at once from the package, so the controls update before
     * the asynchronous selection write finishes.
     */
    fun selectGame(app: GameApp) {
        _state.value = _state.value.copy(
            gfxProfileKey = c.gfx.savedKey(app.packageName),
            gfxConfig = c.gfx.config(app.packageName)
        )
        viewModelScope.launch { c.settings.selectGame(app.packageName) }
    }

    fun removeSelectedGame(pkg: String) {
        viewModelScope.launch { c.settings.removeGame(pkg) }
    }

    /**
     * Returns true only when the trimmed name has a launch intent; for example, "  pkg " is
     * checked as "pkg". The save runs later in a coroutine, so the selection may not have changed
     * yet when this returns.
     */
    fun addGameByPackage(pkg: String): Boolean {
        val clean = pkg.trim()
        if (clean.isBlank()) return false
        return if (c.appContext.packageManager.getLaunchIntentForPackage(clean) != null) {
            viewModelScope.launch { c.settings.selectGame(clean) }
            true
        } else {
            false
        }
    }

    /**
     * Does nothing unless an installed game is selected. restoreProfile runs before config is
     * read, so the state shows the config that belongs to key.
     */
    fun setGfxProfile(key: String) {
        val pkg = selectedGame()?.packageName ?: return
        c.gfx.restoreProfile(pkg, key)
        _state.value = _state.value.copy(gfxProfileKey = key, gfxConfig = c.gfx.config(pkg))
    }

    /**
     * transform receives the config currently in state, not one reloaded from storage. The result
     * is saved and the key is set to CUSTOM so that no preset appears selected.
     */
    fun updateGfxConfig(transform: (GfxConfig) -> GfxConfig) {
        val pkg = selectedGame()?.packageName ?: return
        val updated = transform(_state.value.gfxConfig)
        c.gfx.saveConfig(pkg, updated)
        _state.value = _state.value.copy(gfxProfileKey = "CUSTOM", gfxConfig = updated)
    }

    fun shizukuGranted(): Boolean = ShizukuBridge.isGranted()

    /**
     * refreshShizuku runs right after the request, before the user answers. The answer arrives
     * through the permission listener set in init.
     */
    fun requestShizukuPermission() {
        ShizukuBridge.requestPermission()
        refreshShizuku()
    }

    fun toolbox(): Toolbox = c.toolbox
    fun gfxTool(): GfxTool = c.gfx

    fun openGameSettings(app: GameApp) {
        c.games.openAppDetails(app)
    }

    /**
     * Metrics and capabilities are read on the calling dispatcher; only game detection moves to
     * IO. The same snapshot goes into analytics and is used for the coach tips and the health
     * score.
     */
    fun refreshAll() {
        viewModelScope.launch {
            val metrics = c.metrics.snapshot()
            val capabilities = c.capabilities.read()
            val games = withContext(Dispatchers.IO) { detectInstalledGames(this@MainViewModel) }
            c.analytics.add(metrics)
            _state.value = _state.value.copy(
                device = metrics,
                games = games,
                capabilities = capabilities,
                coach = GameCoach.tips(metrics, capabilities),
                healthScore = computeHealthScore(metrics)
            )
        }
    }

    fun sampleAnalytics() {
        c.analytics.add(c.metrics.snapshot())
        _state.value = _state.value.copy(device = c.metrics.snapshot())
    }

    fun clearAnalytics() {
        c.analytics.clear()
    }

    fun toggleFavorite(app: GameApp) {
        viewModelScope.launch { c.settings.toggleFavorite(app.packageName) }
    }

    /**
     * stopUltra needs the value stored here. If stopUltra is called without a prior start, restore
     * receives a default UltraState.
     */
    fun startUltra(activity: Activity) {
        ultraState = c.ultra.apply(activity, true)
        _state.value = _state.value.copy(ultraActive = true, snackbar = "Ultra Mode activo")
    }

    fun stopUltra(activity: Activity) {
        c.ultra.restore(activity, ultraState)
        ultraState = UltraState()
        _state.value = _state.value.copy(ultraActive = false, snackbar = "Ultra Mode desactivado")
    }

    /**
     * If the intent cannot be started, the failure is swallowed and nothing else happens.
     */
    fun requestDndAccess() {
        runCatching { c.appContext.startActivity(c.ultra.dndAccessIntent()) }
    }

    fun startHud() {
        HudService.start(c.appContext)
        _state.value = _state.value.copy(hudRunning = true)
    }

    fun stopHud() {
        HudService.stop(c.appContext)
        _state.value = _state.value.copy(hudRunning = false)
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the application context, not an activity, starts
     * this intent.
     */
    fun openOverlaySettings() {
        val intent = Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:${c.appContext.packageName}")
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { c.appContext.startActivity(intent) }
    }

    fun setUiFps(fps: Int) {
        _state.value = _state.value.copy(uiFps = fps)
    }

    // ── Monetization ───────────────────────────────────────────────────────

    fun isProOr(feature: FeatureKey): Boolean =
        c.tempUnlocks.isUnlocked(feature, c.license.isPro)

    fun buyPro(activity: Activity) {
        c.payPal.start(activity)
    }

    fun handlePayPalReturn(data: Uri) {
        c.payPal.handleReturn(data)
    }

    /**
     * When no purchase id is cached, the license is set to free with a message asking for the id.
     * restoreWithId accepts that id directly.
     */
    fun restore() {
        viewModelScope.launch {
            val id = c.license.cachedPurchaseId()
            if (!id.isNullOrBlank()) {
                c.payPal.restore(id)
            } else {
                c.license.setFree("Introduce el ID de tu compra de PayPal para restaurar")
            }
        }
    }

    fun restoreWithId(captureId: String) {
        c.payPal.restore(captureId)
    }

    /** Interstitial — shows at most once per interval. */
    fun maybeInterstitial(activity: Activity): Boolean {
        return c.ads.maybeShowInterstitial(activity, c.license.isPro)
    }

    fun prepareAds(activity: Activity) {
        c.ads.prepare(activity)
    }
    // -----------------------------------------------------------------------
    // Ad placements — delegates to withMonetagAd.
    // -----------------------------------------------------------------------

    /** Placement 10: shown after an unlock. */
    private fun showAdAfterUnlock(activity: Activity) {
        withMonetagAd(
            activity,
            minSeconds = 10,
            onSuccess = { },
            onFailure = { _ -> }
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
            minSeconds = 5,
            onSuccess = { /* no-op */ },
            onFailure = { _ -> /* no-op */ }
        )
    }

    /** Placement 15: manual support ad. */
    fun showAd(activity: Activity) {
        // minSeconds is passed on to c.ads.showMonetag. On success the user is thanked; on
        // failure, withMonetagAd's reason text is shown unchanged.
        withMonetagAd(
            activity,
            minSeconds = 15,
            onSuccess = {
                _state.value = _state.value.copy(
                    snackbar = "¡Gracias por apoyar EVTALIN!"
                )
            },
            onFailure = { err ->
                _state.value = _state.value.copy(snackbar = err)
            }
        )
    }

    fun setLanguage(code: String) {
        viewModelScope.launch { c.settings.setLanguage(code) }
    }

    /** Change interstitial rate limiter interval. */
    fun setInterstitialInterval(ms: Long) {
        viewModelScope.launch { c.settings.setInterstitialIntervalMs(ms) }
    }

    fun clearSnackbar() {
        _state.value = _state.value.copy(snackbar = null)
    }

    /**
     * Runs on the caller's thread, unlike performBoost, which moves the same clearing call to IO.
     */
    fun clearCache() {
        val freed = c.metrics.clearOwnCaches() / 1024
        _state.value = _state.value.copy(
            device = c.metrics.snapshot(),
            snackbar = if (freed > 0) "Freed $freed KB" else "No cache to clear"
        )
    }

    // Weighted 0..100 score from free RAM, battery temperature, charge and free storage.
    private fun computeHealthScore(d: DeviceSnapshot): Int {
        val ram = (100 - d.usedRamPercent).coerceIn(0, 100)
        // Each degree above 30 °C costs 4 points. At 35 °C the value is 100 − 20 = 80; at 25 °C it
        // would be 120 and is clamped to 100.
        val batt = (100 - ((d.batteryTemperatureC - 30f) * 4f)).coerceIn(0f, 100f)
        val charge = if (d.isCharging) 100 else d.batteryPercent
        val storage = (100 - d.storageUsedPercent).coerceIn(0, 100)
        // Example: RAM 40 % used gives 60, 35 °C gives 80, 50 % charge while not charging gives
        // 50, and storage 70 % used gives 30. The sum is 21 + 24 + 7.5 + 6 = 58.5, which becomes
        // 58. Charge is not clamped on its own, but the total is.
        return (ram * 0.35f + batt * 0.30f + charge * 0.15f + storage * 0.20f).toInt().coerceIn(0, 100)
    }

    /**
     * boostRunning turns true only inside performBoost, after the ad. Two taps during the ad both
     * reach withMonetagAd, and the second one fails there because a gate is already active.
     */
    fun runBoost(activity: Activity) {
        if (_state.value.boostRunning) return
        withMonetagAd(
            activity,
            minSeconds = 10,
            onSuccess = { performBoost(activity) },
            onFailure = { err -> _state.value = _state.value.copy(snackbar = "$err Boost no aplicado.") }
        )
    }

    /**
     * The old summary is cleared at the start, so the UI shows no stale summary while the boost
     * runs.
     */
    private fun performBoost(activity: Activity) {
        _state.value = _state.value.copy(boostRunning = true, boostSummary = null)
        viewModelScope.launch {
            // Run the freeing work off the main thread.
            val freedKb = withContext(Dispatchers.IO) { c.metrics.clearOwnCaches() / 1024 }
            runCatching { c.ping.warmUp(c.ping.presets.first()) } // failures are ignored
            // One fresh snapshot, taken after the cache clearing, feeds the state, analytics,
            // coach tips and score.
            val snap = c.metrics.snapshot()
            val caps = c.capabilities.read()
            c.analytics.add(snap)
            _state.value = _state.value.copy(
                boostRunning = false,
                device = snap,
                capabilities = caps,
                coach = GameCoach.tips(snap, caps),
                healthScore = computeHealthScore(snap),
                boostSummary = "Cache liberada: ${freedKb} KB  |  RAM libre: ${100 - snap.usedRamPercent}%  |  ${snap.batteryTemperatureC} C",
                snackbar = "Boost completado"
            )
            // The interstitial check runs after the summary is posted and uses the activity
            // captured when the user tapped.
            maybeInterstitial(activity)
        }
    }

    // ===== Session tracking =====

    fun startSession(app: GameApp) {
        // The session record starts before the game launches, and the snackbar appears only after
        // both.
        viewModelScope.launch {
            c.sessions.startSession(app.packageName, app.label)
            c.games.launch(app)
            _state.value = _state.value.copy(snackbar = "Session started: ${app.label}")
        }
    }

    /**
     * The VPN, its watchdog and low-latency ad mode are turned off right away. Only the session
     * save waits in a coroutine, and no snackbar appears when endSession returns null.
     */
    fun endSession() {
        // Stop VPN + watchdog when session ends
        stopVpn()
        stopVpnWatchdog()
        // Clear low-latency ad mode
        c.ads.setLowLatency(false)
        viewModelScope.launch {
            val s = c.sessions.endSession()
            if (s != null) {
                _state.value = _state.value.copy(
                    snackbar = "Session saved: ${s.durationMinutes} min"
                )
            }
        }
    }

    // ===== Game mode =====

    fun startGameMode(activity: Activity) {
        // Without the unlock, this only shows a rewarded ad that unlocks the feature.
        // startGameMode has to be called again to set the keep-screen-on flag.
        if (isProOr(FeatureKey.AUTO_BOOST)) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            c.ads.setLowLatency(true)
            _state.value = _state.value.copy(snackbar = "Game Mode enabled")
        } else {
            // Not unlocked → request a rewarded ad
            requestRewarded(activity, FeatureKey.AUTO_BOOST)
        }
    }

    fun stopGameMode(activity: Activity) {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        c.ads.setLowLatency(false)
        _state.value = _state.value.copy(snackbar = "Game Mode disabled")
    }

    /**
     * pingTarget is clamped into the preset range. With 4 presets, index 9 picks preset 3 and -1
     * picks preset 0. presets must not be empty: lastIndex would be -1 and coerceIn would throw.
     */
    private fun currentTarget(): PingBooster.Target {
        val idx = _state.value.pingTarget.coerceIn(0, c.ping.presets.lastIndex)
        return c.ping.presets[idx]
    }
    /**
     * Changing the target clears both results, so old numbers are never shown against the new
     * host.
     */
    fun setPingTarget(index: Int) {
        _state.value = _state.value.copy(pingTarget = index, pingResult = null, pingBefore = null)
    }

    // Se sondea el DNS secundario del mismo proveedor; otros hosts se miden tal cual.
    private fun probeTarget(target: PingBooster.Target): PingBooster.Target {
        val dnsProbe = when (target.host) {
            "1.1.1.1" -> "1.0.0.1"
            "8.8.8.8" -> "8.8.4.4"
            "9.9.9.9" -> "149.112.112.112"
            "208.67.222.222" -> "208.67.220.220"
            else -> target.host
        }
        return target.copy(host = dnsProbe)
    }

    /**
     * measurePing relies on the default of six samples.
     */
    private suspend fun measureRoute(target: PingBooster.Target, samples: Int = 6): PingResult =
        c.ping.measure(probeTarget(target), samples)


    /**
     * The boost paths set the same pingBusy flag, so no measurement can start while a boost is
     * running.
     */
    fun measurePing() {
        if (_state.value.pingBusy) return
        _state.value = _state.value.copy(pingBusy = true)
        viewModelScope.launch {
            val result = measureRoute(currentTarget())
            _state.value = _state.value.copy(pingBusy = false, pingResult = result)
        }
    }

    // Cadena de 3 anuncios antes de activar Ping Boost (los usuarios Pro la saltan).
    fun pingBoostWithAds(activity: Activity) {
        // Refuses while ping work is busy or a chain is already counting ads. Pro users go
        // straight to the boost with the activity.
        if (_state.value.pingBusy || _state.value.pingAdTarget > 0) return
        if (c.license.isPro) { pingBoost(activity); return }
        val total = 3
        // Incrementing the token makes any older chain stop at its next step. stopPingBoost
        // increments it as well.
        val token = ++pingChainToken
        var watched = 0
        _state.value = _state.value.copy(
            pingAdTarget = total, pingAdProgress = 0,
            snackbar = "Mira 3 anuncios para activar Ping Boost (0/3)",
        )
        // Local recursive function. It captures token and watched, so each chain keeps its own
        // count.
        fun next() {
            // Cancelación limpia: un click nuevo (nuevo token) mata la cadena vieja.
            if (token != pingChainToken) return
            withMonetagAd(
                activity,
                15,
                {
                    // Counting happens only after a completed ad; withMonetagAd's own retries
                    // happen before this callback runs. Three completions show progress 1, 2 and
                    // 3, then the counters reset and the boost starts.
                    watched++
                    _state.value = _state.value.copy(
                        pingAdProgress = watched,
                    )
                    if (watched >= total) {
                        _state.value = _state.value.copy(pingAdTarget = 0, pingAdProgress = 0)
                        // The activity is passed on, so the WARP path may still ask Android for
                        // VPN permission.
                        pingBoostInternal(activity)
                    } else {
                        // The next ad opens from inside the previous ad's success callback. By
                        // then withMonetagAd has already cleared adGateActive, so the new gate is
                        // accepted.
                        next()
                    }
                },
                { attempts ->
                    _state.value = _state.value.copy(
                        pingAdTarget = 0, pingAdProgress = 0,
                        snackbar = "No cargó ningún anuncio (intento $attempts). " +
                            "Desactiva AdBlock o el cortafuegos de tu tele.",
                    )
                },
            )
        }
        // Opens the first ad of the chain.
        next()
    }

    /**
     * Without an activity, the WARP path never asks for VPN permission and starts the tunnel
     * directly.
     */
    fun pingBoost() = pingBoostInternal(null)

    fun pingBoost(activity: Activity) = pingBoostInternal(activity)

    /**
     * Builds a one-sample result. rtt 42 gives min, avg and max of 42 with nothing lost. A null
     * rtt gives 0 for all three, one lost sample and the "Sin respuesta" error.
     */
    internal fun rttResult(label: String, rtt: Long?): PingResult = PingResult(
        host = label,
        samples = 1,
        minMs = rtt ?: 0,
        avgMs = rtt ?: 0,
        maxMs = rtt ?: 0,
        lost = if (rtt == null) 1 else 0,
        error = if (rtt == null) "Sin respuesta" else null,
    )

    /**
     * If prepare returns null or throws, the tunnel starts at once. Otherwise the permission
     * screen opens with request code 2001, and onVpnPermissionResult continues with the pending
     * node.
     */
    fun requestVpn(activity: Activity, node: VpnNode, directRtt: Long?) {
        pendingVpnNode = node
        pendingVpnDirectRtt = directRtt
        val intent = runCatching { GameVpnController.prepare(activity) }.getOrNull()
        if (intent == null) {
            startVpnNow(node)
            finishVpnBoost()
        } else {
            activity.startActivityForResult(intent, 2001)
        }
    }

    /**
     * A pending WARP profile takes precedence: the result applies to WARP and the game-tunnel
     * branch is skipped.
     */
    fun onVpnPermissionResult(granted: Boolean) {
        if (warpPendingProfile != null) {
            if (granted) {
                finishWarpBoost()
            } else {
                warpPendingProfile = null
                warpPendingRtt = null
                _state.value = _state.value.copy(
                    pingBusy = false,
                    snackbar = "VPN no autorizada: se mantiene la ruta sin túnel.",
                )
            }
            return
        }
        // A refusal, or a missing node, clears the pending values and leaves the connection
        // without a tunnel.
        val node = pendingVpnNode
        if (granted && node != null) {
            startVpnNow(node)
            finishVpnBoost()
        } else {
            pendingVpnNode = null
            pendingVpnDirectRtt = null
            _state.value = _state.value.copy(
                pingBusy = false,
                snackbar = "VPN no autorizada: se mantiene la ruta sin túnel.",
            )
        }
    }

    // Espera a que el túnel reporte RTT (25 intentos de 300 ms) y lo compara con la ruta
    // directa; si empeora o no responde, la VPN se detiene.
    private fun finishVpnBoost() {
        // Uses the node that is pending when the coroutine starts. The wait ends as soon as the
        // tunnel is active with a measured RTT, and at the latest after about 7.5 s.
        viewModelScope.launch {
            val node = pendingVpnNode ?: return@launch
            var tries = 0
            while ((!_state.value.vpnActive || _state.value.vpnRttMs == null) && tries < 25) {
                delay(300)
                tries++
            }
            val directRtt = pendingVpnDirectRtt
            val vpnRtt = _state.value.vpnRttMs
            // worse needs a positive direct RTT; with a null or zero direct RTT, only noResponse
            // can stop the tunnel. Direct 60 ms and tunnel 75 ms count as worse; direct 60 ms and
            // tunnel 50 ms keep the tunnel.
            val worse = directRtt != null && directRtt > 0L && vpnRtt != null && vpnRtt > directRtt
            val noResponse = vpnRtt == null
            if (worse || noResponse) {
                stopVpn()
                stopVpnWatchdog()
                // Emptying the node list means a later watchdog loop has nothing to rotate
                // through.
                vpnRankedNodes = emptyList()
            }
            // pingBefore holds the direct RTT and pingResult holds the tunnel RTT, both
            // labelled with the node.
            _state.value = _state.value.copy(
                pingBefore = rttResult(node.label, directRtt),
                pingTarget = 0,
                pingResult = rttResult(node.label, vpnRtt),
                pingBusy = false,
                lowLatency = !worse && !noResponse,
                snackbar = when {
                    noResponse -> "El nodo ${node.label} no confirmó RTT por el canal UDP. VPN detenida."
                    worse -> "VPN detenida: el canal al nodo subió de $directRtt a $vpnRtt ms. Se conserva la ruta original."
                    else -> "Túnel de juego activo con ${node.label} · $directRtt -> $vpnRtt ms al nodo. Si el canal empeora, se apaga solo."
                },
            )
            pendingVpnDirectRtt = null
            // The watchdog starts only after the update above has made lowLatency true, because
            // its loop requires that flag.
            if (!worse && !noResponse) {
                startVpnWatchdog()
            }
        }
    }

    // Si el canal del nodo pasa más de 12 s sin RTT, prueba el siguiente nodo de la lista;
    // agotados los nodos, desactiva el túnel.
    private fun startVpnWatchdog() {
        // Cancelling first means this method never leaves two watchdog jobs running.
        vpnWatchdogJob?.cancel()
        vpnWatchdogJob = viewModelScope.launch {
            // Checks every 3 s while nodes remain and lowLatency holds. It exits without any
            // notice once the tunnel is inactive.
            while (vpnRankedNodes.isNotEmpty() && _state.value.lowLatency) {
                delay(3000)
                if (!_state.value.vpnActive) return@launch
                // A stall means more than 12 s have passed since lastVpnRttAt. The state callback,
                // startVpnNow and each rotation refresh that timestamp.
                if (System.currentTimeMillis() - lastVpnRttAt > 12_000L) {
                    val current = vpnRankedNodes.getOrNull(vpnNodeIndex)
                    stopVpn()
                    // With three nodes, the first stall moves to index 1 (failovers 1) and the
                    // second to index 2 (failovers 2). On the third stall 2 + 1 ≥ 3, so the tunnel
                    // is turned off for good.
                    if (vpnRankedNodes.size == 1 || vpnFailovers + 1 >= vpnRankedNodes.size) {
                        vpnRankedNodes = emptyList()
                        _state.value = _state.value.copy(
                            lowLatency = false,
                            snackbar = "El canal del nodo ${current?.label ?: "actual"} dejó de responder. Túnel desactivado para no empeorar tu ping.",
                        )
                        return@launch
                    }
                    vpnFailovers++
                    vpnNodeIndex = (vpnNodeIndex + 1) % vpnRankedNodes.size
                    val node = vpnRankedNodes[vpnNodeIndex]
                    _state.value = _state.value.copy(
                        vpnLabel = node.label,
                        vpnRttMs = null,
                        snackbar = "${current?.label ?: "Nodo"} sin respuesta. Probando ${node.label}…",
                    )
                    // A 700 ms pause separates the stop from the next start. Resetting the
                    // timestamp afterwards gives the new node a full 12 s before it can be judged
                    // stalled.
                    delay(700)
                    startVpnNow(node)
                    lastVpnRttAt = System.currentTimeMillis()
                }
            }
        }
    }

    private fun stopVpnWatchdog() {
        vpnWatchdogJob?.cancel()
        vpnWatchdogJob = null
    }

    /**
     * The tunnel is limited to the selected game's package when one exists, otherwise null is
     * passed. A start failure only clears pingBusy and shows the message.
     */
    private fun startVpnNow(node: VpnNode) {
        val packageName = selectedGame()?.packageName
        lastVpnRttAt = System.currentTimeMillis()
        runCatching { GameVpnController.start(c.appContext, node, packageName) }
            .onFailure { e ->
                _state.value = _state.value.copy(
                    pingBusy = false,
                    snackbar = "No se pudo activar la VPN: ${e.message ?: "error"}",
                )
            }
    }

    /**
     * Stops both kinds of tunnel and the WARP watchdog, whichever is running. Each stop is
     * wrapped, so one that throws does not skip the other or the state reset. The game-tunnel
     * watchdog is stopped separately by callers.
     */
    fun stopVpn() {
        stopWarpWatchdog()
        runCatching { GameVpnController.stop(c.appContext) }
        runCatching { WarpVpnController.stop() }
        _state.value = _state.value.copy(
            vpnActive = false,
            vpnLabel = null,
            vpnRttMs = null
        )
    }

    /** Ignora el toque si ya hay un boost en curso; si no, arranca la ruta WARP. */
    private fun pingBoostInternal(activity: Activity?) {
        if (_state.value.pingBusy) return
        warpBoostInternal(activity)
    }

    /** Ruta WARP: registra el dispositivo, elige el endpoint con mejor RTT y, si hay
     *  actividad, pide el permiso a Android antes de subir el túnel. */
    private fun warpBoostInternal(activity: Activity?) {
        // pingBusy is set before the coroutine, so a second tap is rejected at once by
        // pingBoostInternal.
        _state.value = _state.value.copy(pingBusy = true)
        viewModelScope.launch {
            // Endpoints WARP ordenados por RTT: el primero se usa y los siguientes son
            // respaldo si no confirma handshake/tráfico.
            val ranked = withContext(Dispatchers.IO) { WarpBoostEndpointProbe().run() }
            // When no endpoint could be measured, nothing is registered and no tunnel starts.
            if (ranked.isEmpty()) {
                _state.value = _state.value.copy(
                    pingBusy = false,
                    snackbar = tr(
                        _state.value.language,
                        "No se pudo medir ningún servidor WARP. No se activó el boost.",
                        "Could not measure any WARP server. Boost was not activated."
                    )
                )
                return@launch
            }
            // Any Throwable from registration ends the attempt and shows its message. The ranked
            // list is not stored in that case.
            val base = try {
                withContext(Dispatchers.IO) { WarpBoostBaseRegister().run() }
            } catch (e: Throwable) {
                _state.value = _state.value.copy(
                    pingBusy = false,
                    snackbar = tr(
                        _state.value.language,
                        "No se pudo registrar el dispositivo WARP: ${e.message ?: "error"}",
                        "Could not register the WARP device: ${e.message ?: "error"}"
                    )
                )
                return@launch
            }
            // The base profile and ranked list are stored so that retries from finishWarpBoost and
            // from the watchdog continue with the same list. userInitiated is true exactly when an
            // activity was given.
            warpBaseProfile = base
            warpRankedEndpoints = ranked
            warpEndpointIndex = 0
            warpAttempt(base, activity, userInitiated = activity != null)
        }
    }

    /** Intenta levantar el túnel contra warpRankedEndpoints[warpEndpointIndex]. La
     *  confirmación de handshake/tráfico la hace finishWarpBoost (no se declara verde con
     *  solo pedir el VPN). Si Android devuelve un intent de permiso, se pide primero y se
     *  espera su resultado. */
    private suspend fun warpAttempt(
        base: WarpClient.WarpProfile,
        activity: Activity?,
        userInitiated: Boolean
    ) {
        // Running past the end of the list gives up with the generic no-confirmation message.
        val ep = warpRankedEndpoints.getOrNull(warpEndpointIndex)
        if (ep == null) {
            warpGiveUp(error = null, confirmed = false)
            return
        }
        // Host + puerto concretos del endpoint elegido.
        val profile = base.copy(endpointHost = ep.host, endpointPort = ep.port, measuredRttMs = ep.rttMs)
        // The pending profile and RTT stay set until the attempt is confirmed, fails, or the
        // permission is refused.
        warpPendingProfile = profile
        warpPendingRtt = ep.rttMs
        val endpointLabel = "WARP ${ep.host}"
        // Until confirmation relabels them, both before and after show the endpoint's measured RTT
        // under the label "WARP host".
        _state.value = _state.value.copy(
            pingBefore = rttResult(endpointLabel, ep.rttMs),
            pingResult = rttResult(endpointLabel, ep.rttMs),
            pingBusy = true
        )
        // Warm-up and low-latency ad mode happen before the permission check, so they are already
        // in effect when the prompt appears.
        c.ping.warmUp(c.ping.bestTarget())
        c.ads.setLowLatency(true)
        // Automatic retries pass no activity and skip the permission request entirely.
        if (userInitiated && activity != null) {
            val intent = runCatching { WarpVpnController.prepare(activity) }.getOrNull()
            if (intent != null) {
                // Returns here. onVpnPermissionResult either continues with finishWarpBoost or
                // clears the pending profile.
                activity.startActivityForResult(intent, 2001)
                return
            }
        }
        finishWarpBoost()
    }

    /** Sube el túnel y le da ~3 s para confirmar la conexión. */
    private fun finishWarpBoost() {
        viewModelScope.launch {
            // Exits when no attempt is pending.
            val profile = warpPendingProfile ?: return@launch
            val rtt = warpPendingRtt
            var err: Throwable? = null
            // startWarpVpn runs on IO. Any Throwable is kept in err and counts as not started, so
            // the confirmation loop is skipped.
            val started = try {
                withContext(Dispatchers.IO) { startWarpVpn(profile) }
                true
            } catch (e: Throwable) { err = e; false }
            // Confirmación real = handshake + tráfico (no solo "iniciado"): hasta 12 sondeos
            // cada 250 ms; el toggle VERDE solo se enciende si confirma.
            var stableConfirmed = false
            if (started) {
                // Each pass checks first and then waits, so a tunnel that never confirms costs 12
                // × 250 ms = 3 s of waiting.
                for (attempt in 0 until 12) {
                    if (WarpVpnController.confirmed()) {
                        stableConfirmed = true
                        break
                    }
                    delay(250)
                }
            }
            // On success the pending values are cleared, and both lowLatency and vpnActive are set
            // here directly.
            if (started && stableConfirmed) {
                warpPendingProfile = null
                warpPendingRtt = null
                val endpointLabel = "WARP · ${profile.endpointHost}"
                _state.value = _state.value.copy(
                    pingAdProgress = 0,
                    pingBefore = rttResult(endpointLabel, rtt),
                    pingResult = rttResult(endpointLabel, rtt),
                    pingBusy = false,
                    lowLatency = true,
                    vpnActive = true,
                    vpnLabel = endpointLabel,
                    vpnRttMs = rtt,
                    snackbar = tr(
                        _state.value.language,
                        "Túnel WARP activo con ${profile.endpointHost}. " +
                            "RTT al nodo WARP: ${rtt ?: 0L} ms (no al servidor del juego). " +
                            "Es un túnel de todo el sistema. Si deja de responder, se prueba otro servidor.",
                        "WARP tunnel active with ${profile.endpointHost}. " +
                            "RTT to WARP node: ${rtt ?: 0L} ms (not to the game server). " +
                            "It is a system-wide tunnel. If it stops responding, another server is tried."
                    )
                )
                // The watchdog only keeps running while vpnActive and lowLatency are both true,
                // and this update has just set both.
                startWarpWatchdog()
            } else {
                // Ni handshake ni tráfico en 3 s: se apaga ESTE túnel y se prueba el siguiente
                // endpoint.
                WarpVpnController.stop()
                warpPendingProfile = null
                warpPendingRtt = null
                // With 4 endpoints and index 1 failing, next is 2 and the message reads "server
                // 3/4": current + 2 turns the zero-based next index into a one-based position.
                val current = warpEndpointIndex
                val next = current + 1
                if (next >= warpRankedEndpoints.size) {
                    // err is null when the tunnel started but never confirmed. It holds the start
                    // failure only when startWarpVpn threw.
                    warpGiveUp(error = err?.message, confirmed = false)
                } else {
                    warpEndpointIndex = next
                    _state.value = _state.value.copy(
                        snackbar = tr(
                            _state.value.language,
                            "WARP ${profile.endpointHost} no confirmó handshake/tráfico. " +
                                "Probando el servidor ${current + 2}/${warpRankedEndpoints.size}…",
                            "WARP ${profile.endpointHost} did not confirm handshake/traffic. " +
                                "Trying server ${current + 2}/${warpRankedEndpoints.size}…"
                        )
                    )
                    delay(500)   // pequeño respiro entre subidas de túnel
                    // Retries pass no activity, so no permission prompt appears in the middle of
                    // the sequence. A missing base profile ends the sequence.
                    val base = warpBaseProfile
                    if (base == null) warpGiveUp(error = null, confirmed = false)
                    else warpAttempt(base, activity = null, userInitiated = false)
                }
            }
        }
    }


    /** Detiene el túnel WARP y avisa que se apagó para no empeorar la ruta. */
    private fun warpGiveUp(error: String?, confirmed: Boolean) {
        // Resets pingBusy and every tunnel field. The message ends with the error text when there
        // is one; when there is not, trim removes the trailing space.
        WarpVpnController.stop()
        warpPendingProfile = null
        warpPendingRtt = null
        _state.value = _state.value.copy(
            pingBusy = false,
            lowLatency = false,
            vpnActive = false,
            vpnLabel = null,
            vpnRttMs = null,
            snackbar = tr(
                _state.value.language,
                if (confirmed) "WARP se detuvo para no empeorar la ruta."
                else "Ningún servidor WARP confirmó handshake/tráfico. " +
                    ("Túnel detenido para no empeorar la ruta. " + (error ?: "")).trim(),
                if (confirmed) "WARP stopped to avoid making the route worse."
                else "No WARP server confirmed handshake/traffic. " +
                    ("Tunnel stopped to avoid making the route worse. " + (error ?: "")).trim(),
            ),
        )
    }

    /**
     * Cada 15 s comprueba el handshake del túnel WARP. Si deja de estar fresco,
     * pasa al siguiente servidor de la lista o apaga el túnel si no quedan.
     */
    private fun startWarpWatchdog() {
        // Cancels any previous watchdog. The flags are checked before each 15 s wait, so the loop
        // returns within one period after the tunnel is marked inactive; a stale handshake breaks
        // out to the failover below.
        warpWatchdogJob?.cancel()
        warpWatchdogJob = viewModelScope.launch {
            while (true) {
                if (!_state.value.vpnActive || !_state.value.lowLatency) return@launch
                delay(15_000)
                if (!WarpVpnController.handshakeFresh()) break
            }
            // Reached only after a stale handshake. The tunnel is stopped before deciding whether
            // another endpoint remains.
            WarpVpnController.stop()
            val profile = warpBaseProfile
            val index = warpEndpointIndex
            val nextIndex = index + 1
            // Without a base profile or a remaining endpoint, the tunnel stays off. For example, 3
            // endpoints at index 2 give nextIndex 3, which ends here.
            if (profile == null || nextIndex >= warpRankedEndpoints.size) {
                _state.value = _state.value.copy(
                    lowLatency = false,
                    vpnActive = false,
                    vpnLabel = null,
                    vpnRttMs = null,
                    snackbar = tr(
                        _state.value.language,
                        "El túnel WARP dejó de responder. Se apagó para no empeorar la ruta.",
                        "The WARP tunnel stopped responding. It was turned off to avoid making the route worse.",
                    ),
                )
                return@launch
            }
            // The next attempt reuses the base profile without an activity. It starts without a
            // permission prompt and goes through the same confirmation as the first attempt.
            warpEndpointIndex = nextIndex
            _state.value = _state.value.copy(
                lowLatency = false,
                vpnActive = false,
                vpnLabel = null,
                vpnRttMs = null,
                snackbar = tr(
                    _state.value.language,
                    "El servidor WARP dejó de responder. Probando el servidor ${index + 2}/${warpRankedEndpoints.size}\u2026",
                    "The WARP server stopped responding. Trying server ${index + 2}/${warpRankedEndpoints.size}\u2026",
                ),
            )
            delay(600)
            warpAttempt(profile, null, false)
        }
    }

    private fun stopWarpWatchdog() {
        warpWatchdogJob?.cancel()
        warpWatchdogJob = null
    }

    /** Detiene el VPN, los watchdogs y la cadena de anuncios pendiente. */
    fun stopPingBoost() {
        // Incrementing both tokens makes an in-flight ad chain or ad gate ignore its results, and
        // dropping the finished listener stops any pending ad callback.
        pingChainToken++
        adGateToken++
        adGateActive = false
        MonetagAdEvents.onFinished = null

        // Tears down both kinds of tunnel and both watchdogs, then forgets the ranked lists so no
        // later failover can restart a tunnel.
        stopVpn()
        stopVpnWatchdog()
        stopWarpWatchdog()
        vpnRankedNodes = emptyList()
        warpRankedEndpoints = emptyList()
        warpEndpointIndex = 0
        warpBaseProfile = null
        c.ads.setLowLatency(false)
        _state.value = _state.value.copy(
            pingAdProgress = 0,
            pingAdTarget = 0,
            lowLatency = false,
            snackbar = "Ping Boost desactivado",
        )
    }

    /**
     * Abre un anuncio Monetag antes de ejecutar [onSuccess]; si el anuncio no
     * se completa reintenta hasta [maxRetries] veces. PRO entra directo.
     */
    private fun withMonetagAd(
        activity: Activity,
        minSeconds: Int,
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit,
        maxRetries: Int = 2,
    ) {
        // Pro users get onSuccess synchronously, with no ad and no gate.
        if (c.license.isPro) {
            onSuccess()
            return
        }

        // Only one ad gate can be active at a time. A second request fails at once with the busy
        // message.
        if (adGateActive) {
            onFailure("Hay otro anuncio en curso. Term\u00ednalo primero.")
            return
        }

        // token identifies this gate. A later gate, or stopPingBoost, increments adGateToken, and
        // this gate's callback then ignores its result.
        val token = ++adGateToken
        var retries = 0

        // Each open clears the listener before showing the ad, so a callback from an earlier ad
        // cannot fire into this one.
        fun open() {
            MonetagAdEvents.onFinished = null
            // When showMonetag reports that it could not open, the gate is released and onFailure
            // receives the retry message.
            if (!c.ads.showMonetag(activity, false, true, minSeconds)) {
                MonetagAdEvents.onFinished = null
                adGateActive = false
                onFailure("No se pudo abrir el anuncio. Intentalo de nuevo.")
                return
            }
            adGateActive = true
            MonetagAdEvents.onFinished = { completed ->
                // Un resultado de un anuncio anterior se ignora.
                if (token == adGateToken) {
                    if (completed) {
                        MonetagAdEvents.onFinished = null
                        adGateActive = false
                        onSuccess()
                    } else if (retries < maxRetries) {
                        // With maxRetries 2, an incomplete ad reopens at most twice, so up to
                        // three ads are shown before onFailure. retries is shared by every open of
                        // this gate.
                        retries++
                        open()
                    } else {
                        MonetagAdEvents.onFinished = null
                        adGateActive = false
                        onFailure("El anuncio no se complet\u00f3.")
                    }
                }
            }
        }

        open()
    }

    /** Acción gratuita envuelta en anuncio obligatorio de 10 s. */
    fun runFreeAction(activity: Activity, action: () -> Unit) {
        // For Pro users, and after a completed ad for everyone else, action runs synchronously
        // inside onSuccess.
        withMonetagAd(activity, 10, onSuccess = { action() }, onFailure = { reason ->
            // Corte PURO: la acción no corre y se avisa el motivo real.
            _state.value = _state.value.copy(
                snackbar = "$reason No se aplico la accion.",
            )
        })
    }

    /** Aplica solo el GFX al juego seleccionado en Inicio, sin abrirlo. */
    fun applyGfxOnly(activity: Activity) {
        // gfxBusy is raised only after the ad succeeds, so during the ad it is the gate, not this
        // check, that stops a second tap.
        if (_state.value.gfxBusy) return
        // With no installed game selected, only a prompt is shown and no ad opens.
        val game = selectedGame() ?: run {
            _state.value = _state.value.copy(
                snackbar = tr(
                    _state.value.language,
                    "Elige un juego en Inicio antes de aplicar la resoluci\u00f3n.",
                    "Pick a game on Home before applying the resolution.",
                ),
            )
            return
        }
        withMonetagAd(activity, 15, onSuccess = {
            _state.value = _state.value.copy(gfxBusy = true)
            viewModelScope.launch {
                applyGfxOnlyWork(game, activity)
            }
        }, onFailure = { reason ->
            _state.value = _state.value.copy(snackbar = "$reason No se aplicó la resolución.")
        })
    }

    /** Aplica el GFX al juego y lo abre. */
    fun applyGfxAndLaunch(activity: Activity, game: GameApp) {
        // Unlike applyGfxOnly, the game comes from the caller and does not have to be the selected
        // one.
        if (_state.value.gfxBusy) return
        withMonetagAd(activity, 15, onSuccess = {
            _state.value = _state.value.copy(gfxBusy = true)
            viewModelScope.launch {
                applyGfxAndLaunchWork(game, activity)
            }
        }, onFailure = { reason ->
            _state.value = _state.value.copy(
                snackbar = "$reason No se aplico GFX ni se abrio el juego.",
            )
        })
    }

    // === Confirmación de RESOLUCIÓN / DPI con auto-revert =====================

    /**
     * Arranca la cuenta regresiva y, si el usuario no confirma a tiempo,
     * restaura automáticamente resolución + DPI originales.
     */
    internal fun startDisplayConfirmation(game: GameApp?) {
        // Restarting cancels any earlier countdown and replaces the pending game.
        displayConfirmJob?.cancel()
        pendingGameToLaunch = game
        _state.value = _state.value.copy(displayConfirmActive = true, displayConfirmSeconds = 15)
        displayConfirmJob = viewModelScope.launch {
            // The state shows 15, 14, … 1, one value per second. After the last second the display
            // is restored without launching anything.
            var remaining = 15
            while (remaining > 0) {
                _state.value = _state.value.copy(displayConfirmSeconds = remaining)
                delay(1_000)
                remaining--
            }
            restoreDisplayInternal("No confirmaste a tiempo: resolución y DPI originales restaurados.", launchGame = false)
        }
    }

    /** Conservar la resolución/DPI aplicados y lanzar el juego pendiente. */
    fun keepDisplayChanges() {
        // Cancelling first stops the countdown from restoring after the user kept the changes. The
        // pending game then starts a session, which launches it.
        displayConfirmJob?.cancel()
        displayConfirmJob = null
        val game = pendingGameToLaunch
        pendingGameToLaunch = null
        _state.value = _state.value.copy(
            displayConfirmActive = false,
            displayConfirmSeconds = 15,
            snackbar = "Resolución y DPI conservados.",
        )
        if (game != null) startSession(game)
    }

    /** Revertir inmediatamente a resolución + DPI originales. */
    fun revertDisplayChanges() {
        // Skips the rest of the countdown and restores at once, dropping the pending game.
        displayConfirmJob?.cancel()
        displayConfirmJob = null
        restoreDisplayInternal("Cambio revertido: resolución y DPI originales restaurados.", launchGame = false)
    }


    // Cancels any pending display confirmation, restores the display and optionally launches the selected game.
    private fun restoreDisplayInternal(snackbar: String, launchGame: Boolean) {
        // When the countdown itself calls this, the cancel targets that running job. The restore
        // below is a new viewModelScope coroutine, not a child of the cancelled job, so it still
        // runs.
        displayConfirmJob?.cancel()
        displayConfirmJob = null
        pendingGameToLaunch = null
        // The pending game is dropped, so a timeout or a revert never launches it. toolBusy stays
        // raised until the restore returns.
        _state.value = _state.value.copy(displayConfirmActive = false, displayConfirmSeconds = 15, toolBusy = true)
        viewModelScope.launch {
            val result: GfxApplyResult = withContext(Dispatchers.IO) { c.gfx.restoreDisplay() }
            _state.value = _state.value.copy(
                toolTitle = "Ajustes restaurados",
                toolLines = result.lines,
                toolBusy = false,
                snackbar = snackbar,
            )
            if (launchGame) {
                val app = selectedGame()
                if (app != null) {
                    startSession(app)
                }
            }
        }
    }

    /**
     * Runs the same display restore behind a 10 s ad. It leaves any countdown and pending game
     * untouched.
     */
    fun restoreDisplay(activity: Activity) {
        withMonetagAd(activity, 10, {
            _state.value = _state.value.copy(toolBusy = true)
            viewModelScope.launch {
                val result = withContext(Dispatchers.IO) { c.gfx.restoreDisplay() }
                _state.value = _state.value.copy(
                    toolTitle = "Restaurado / por defecto",
                    toolLines = result.lines,
                    toolBusy = false,
                    snackbar = "Pantalla restaurada / por defecto",
                )
            }
        }, { error ->
            _state.value = _state.value.copy(snackbar = "$error No se restauró nada.")
        })
    }


    /**
     * The tool runs only after the ad succeeds. A failed ad shows its reason followed by the
     * not-run notice.
     */
    fun runTool(key: String, activity: Activity) {
        withMonetagAd(activity, 10, {
            performTool(key, activity)
        }, { error ->
            _state.value = _state.value.copy(snackbar = "$error Herramienta no ejecutada.")
        })
    }

    private fun performTool(key: String, activity: Activity) {
        if (_state.value.toolBusy) return
        _state.value = _state.value.copy(toolBusy = true)
        viewModelScope.launch {
            val result: Pair<String, List<String>> = withContext(Dispatchers.IO) {
                runCatching {
                    performToolResult(this@MainViewModel, key, activity)
                }.getOrElse {
                    // A failure turns into a title made from the key with underscores as spaces,
                    // so a_b becomes "a b", plus one error line with the message or the
                    // exception's class name.
                    key.replace('_', ' ') to listOf("Error local: ${it.message ?: it.javaClass.simpleName}")
                }
            }
            // The title is also used as the snackbar text.
            _state.value = _state.value.copy(
                toolTitle = result.first,
                toolLines = result.second,
                toolBusy = false,
                snackbar = result.first,
            )
        }
    }

    /**
     * A blank paste is rejected before any ad opens.
     */
    fun importBackup(text: String, activity: Activity) {
        if (text.isBlank()) {
            _state.value = _state.value.copy(snackbar = "Pega primero el texto de la copia.")
            return
        }
        withMonetagAd(activity, 10, {
            // The import runs after the ad. The GFX fields are then reloaded for the selected
            // game, or fall back to BALANCED and a default config when no game is selected.
            val restored = c.gfx.importBackup(text)
            val pkg = selectedGame()?.packageName
            _state.value = _state.value.copy(
                gfxProfileKey = pkg?.let { c.gfx.savedKey(it) } ?: "BALANCED",
                gfxConfig = if (pkg.isNullOrBlank()) GfxConfig() else c.gfx.config(pkg),
                toolTitle = "Perfiles importados",
                toolLines = listOf("$restored entradas restauradas."),
                snackbar = "$restored perfiles restaurados",
            )
        }, { error ->
            _state.value = _state.value.copy(snackbar = error)
        })
    }

    /**
     * Runs action at once for Pro users or a feature that is already unlocked. Otherwise it runs
     * after a rewarded ad, with the feature unlocked first. Pro was checked just before, so
     * isUnlocked receives false.
     */
    fun requestRewardedThen(activity: Activity, feature: FeatureKey, action: () -> Unit) {
        if (c.license.isPro || c.tempUnlocks.isUnlocked(feature, false)) {
            action()
            return
        }
        _state.value = _state.value.copy(busyFeature = feature, snackbar = "Cargando anuncio...")
        // The ad result is handled inside viewModelScope, which runs on the main dispatcher,
        // before state changes and the action run.
        c.ads.showRewarded(activity) { earned ->
            viewModelScope.launch {
                if (earned) {
                    c.tempUnlocks.unlock(feature)
                    _state.value = _state.value.copy(snackbar = "Desbloqueado ${feature.label} durante 10 minutos.", busyFeature = null)
                    action()
                } else {
                    _state.value = _state.value.copy(snackbar = "No se completó el anuncio. No se aplicó nada.", busyFeature = null)
                }
            }
        }
    }

    /**
     * Unlike requestRewardedThen, this only unlocks the feature and runs no action afterwards.
     */
    fun requestRewarded(activity: Activity, feature: FeatureKey) {
        // For Pro users the feature is unlocked with no ad, and the snackbar and busyFeature
        // are left unchanged.
        if (c.license.isPro) {
            c.tempUnlocks.unlock(feature)
            return
        }
        _state.value = _state.value.copy(busyFeature = feature, snackbar = "Loading ad…")
        c.ads.showRewarded(activity) { earned ->
            viewModelScope.launch {
                if (earned) c.tempUnlocks.unlock(feature)
                _state.value = _state.value.copy(
                    busyFeature = null,
                    snackbar = if (earned) "Unlocked ${feature.label} for 10 minutes." else "Ad not completed. Nothing was applied.",
                )
            }
        }
    }

    // The bridge and the controller hold one listener each; a cleared view model lets go of its own.
    override fun onCleared() {
        // The bridge listeners are replaced with empty lambdas and the tunnel callback is set to
        // null, so none of them keeps calling into this cleared view model.
        ShizukuBridge.setOnPermissionChanged {}
        ShizukuBridge.setOnBinderChanged {}
        GameVpnController.onStateChanged = null
    }

    /**
     * Returns a MainViewModel built with the given container for any requested class. The
     * unchecked cast assumes modelClass is MainViewModel.
     */
    class Factory(private val app: AppContainer) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = MainViewModel(app) as T
    }
}
