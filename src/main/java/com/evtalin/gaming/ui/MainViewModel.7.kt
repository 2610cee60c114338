package com.evtalin.gaming.ui

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evtalin.core.model.GameApp
import com.evtalin.gaming.AppContainer
import com.evtalin.gaming.ads.MonetagAdEvents
import com.evtalin.gaming.data.VpnNode
import com.evtalin.gaming.data.WarpClient
import com.evtalin.gaming.data.WarpVpnController
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(private val c: AppContainer) : ViewModel() {

    private val _state = MutableStateFlow(MainUiState())

    private var displayConfirmJob: Job? = null
    private var pendingGameToLaunch: GameApp? = null

    // Token de la cadena de ping en curso: cada parada invalida la anterior.
    private var pingChainToken = 0
    // Evita abrir dos anuncios a la vez; el token invalida resultados de
    // anuncios anteriores.
    private var adGateActive = false
    private var adGateToken = 0

    private var warpBaseProfile: WarpClient.WarpProfile? = null
    private var warpEndpointIndex = 0
    private var warpPendingProfile: WarpClient.WarpProfile? = null
    private var warpPendingRtt: Long? = null
    private var warpWatchdogJob: Job? = null
    private var vpnRankedNodes: List<VpnNode> = emptyList()
    private var warpRankedEndpoints: List<WarpClient.EndpointRtt> = emptyList()

    /** Detiene el túnel WARP y avisa que se apagó para no empeorar la ruta. */
    private fun warpGiveUp(error: String?, confirmed: Boolean) {
        WarpVpnController.stop()
        warpPendingProfile = null
        warpPendingRtt = null
        // The error text is appended and trimmed, so a null error leaves no trailing space.
        _state.value = _state.value.copy(
            warpConnecting = false,
            lowLatency = false,
            vpnActive = false,
            vpnServer = null,
            vpnRtt = null,
            statusMessage = tr(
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
        // Only one watchdog may run; a new start replaces the previous loop.
        warpWatchdogJob?.cancel()
        warpWatchdogJob = viewModelScope.launch {
            while (true) {
                // A boost turned off between rounds ends the watchdog quietly, with no stop and no
                // move to another server.
                if (!_state.value.vpnActive || !_state.value.lowLatency) return@launch
                delay(15_000)
                // The first check comes 15 s after start; only a stale handshake leaves the loop
                // for the failover below.
                if (!WarpVpnController.handshakeFresh()) break
            }
            WarpVpnController.stop()
            val profile = warpBaseProfile
            val index = warpEndpointIndex
            // warpEndpointIndex is the server in use. With index 0 and 3 ranked endpoints,
            // nextIndex is 1 and the message shows "server 2/3"; once nextIndex reaches the list
            // size the tunnel stays off.
            val nextIndex = index + 1
            if (profile == null || nextIndex >= warpRankedEndpoints.size) {
                _state.value = _state.value.copy(
                    lowLatency = false,
                    vpnActive = false,
                    vpnServer = null,
                    vpnRtt = null,
                    statusMessage = tr(
                        _state.value.language,
                        "El túnel WARP dejó de responder. Se apagó para no empeorar la ruta.",
                        "The WARP tunnel stopped responding. It was turned off to avoid making the route worse.",
                    ),
                )
                return@launch
            }
            warpEndpointIndex = nextIndex
            _state.value = _state.value.copy(
                lowLatency = false,
                vpnActive = false,
                vpnServer = null,
                vpnRtt = null,
                statusMessage = tr(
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
        // Raising both tokens makes a running ping chain and any pending ad result stale.
        pingChainToken++
        adGateToken++
        adGateActive = false
        MonetagAdEvents.onFinished = null

        stopVpn()
        stopVpnWatchdog()
        stopWarpWatchdog()
        vpnRankedNodes = emptyList()
        warpRankedEndpoints = emptyList()
        // Resetting the index and base profile makes the next boost start again from the first
        // endpoint.
        warpEndpointIndex = 0
        warpBaseProfile = null
        c.ads.lowLatency = false
        _state.value = _state.value.copy(
            boostProgress = 0,
            boostTotal = 0,
            lowLatency = false,
            statusMessage = "Ping Boost desactivado",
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
        // PRO skips the ad and the gate; onSuccess runs right away, before this returns.
        if (c.license.isPro) {
            onSuccess()
            return
        }

        // A second request while an ad is open fails instead of waiting in line.
        if (adGateActive) {
            onFailure("Hay otro anuncio en curso. Term\u00ednalo primero.")
            return
        }

        // Each call takes a new token. Callbacks from an earlier ad, or from any ad still open
        // when stopPingBoost bumps the token, fail the check below and do nothing.
        val token = ++adGateToken
        var retries = 0

        fun open() {
            MonetagAdEvents.onFinished = null
            // A failed open, including one on a retry, releases the gate and reports failure right
            // away with no further retries.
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
                        // The handler is cleared before onSuccess, so a later report finds no
                        // handler and the action cannot run twice.
                        MonetagAdEvents.onFinished = null
                        adGateActive = false
                        onSuccess()
                    } else if (retries < maxRetries) {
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
        withMonetagAd(activity, 10, onSuccess = { action() }, onFailure = { reason ->
            // Corte PURO: la acción no corre y se avisa el motivo real.
            _state.value = _state.value.copy(
                statusMessage = "$reason No se aplico la accion.",
            )
        })
    }

    /** Aplica solo el GFX al juego seleccionado en Inicio, sin abrirlo. */
    fun applyGfxOnly(activity: Activity) {
        // gfxBusy is only set once the ad finishes; while the ad is open, a second tap is turned
        // away by the ad gate instead.
        if (_state.value.gfxBusy) return
        // The game is checked before the ad, so no ad is shown when nothing is picked.
        val game = selectedGame() ?: run {
            _state.value = _state.value.copy(
                statusMessage = tr(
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
            _state.value = _state.value.copy(statusMessage = "$reason No se aplicó la resolución.")
        })
    }

    /** Aplica el GFX al juego y lo abre. */
    fun applyGfxAndLaunch(activity: Activity, game: GameApp) {
        if (_state.value.gfxBusy) return
        withMonetagAd(activity, 15, onSuccess = {
            _state.value = _state.value.copy(gfxBusy = true)
            viewModelScope.launch {
                applyGfxAndLaunchWork(game, activity)
            }
        }, onFailure = { reason ->
            _state.value = _state.value.copy(
                statusMessage = "$reason No se aplico GFX ni se abrio el juego.",
            )
        })
    }

    // === Confirmación de RESOLUCIÓN / DPI con auto-revert =====================

    /**
     * Arranca la cuenta regresiva y, si el usuario no confirma a tiempo,
     * restaura automáticamente resolución + DPI originales.
     */
    private fun startDisplayConfirmation(game: GameApp) {
        // Cancelling the old countdown keeps two timers from both reverting; the pending game is
        // replaced by the new one.
        displayConfirmJob?.cancel()
        pendingGameToLaunch = game
        _state.value = _state.value.copy(displayConfirmPending = true, displayConfirmSeconds = 15)
        displayConfirmJob = viewModelScope.launch {
            var remaining = 15
            // Publishes 15 down to 1, one per second, then reverts after about 15 s.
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
        // The timer is cancelled first so it cannot revert after the user chose to keep.
        displayConfirmJob?.cancel()
        displayConfirmJob = null
        val game = pendingGameToLaunch
        // Clearing the pending game before startSession means a repeated keep launches nothing.
        pendingGameToLaunch = null
        _state.value = _state.value.copy(
            displayConfirmPending = false,
            displayConfirmSeconds = 15,
            statusMessage = "Resolución y DPI conservados.",
        )
        if (game != null) startSession(game)
    }

    /** Revertir inmediatamente a resolución + DPI originales. */
    fun revertDisplayChanges() {
        displayConfirmJob?.cancel()
        displayConfirmJob = null
        restoreDisplayInternal("Cambio revertido: resolución y DPI originales restaurados.", launchGame = false)
    }

}
