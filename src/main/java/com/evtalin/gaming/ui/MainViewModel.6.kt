package com.evtalin.gaming.ui

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evtalin.gaming.AppContainer
import com.evtalin.gaming.data.GameVpnController
import com.evtalin.gaming.data.WarpClient
import com.evtalin.gaming.data.WarpVpnController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(
    private val appContainer: AppContainer
) : ViewModel() {

    private val _state = MutableStateFlow(MainUiState())

    // ----- paso WARP -----
    /** Unidad base (registrada) y endpoints ranqueados. */
    private var warpBaseProfile: WarpClient.WarpProfile? = null
    private var warpRankedEndpoints: List<WarpClient.EndpointRtt> = emptyList()
    private var warpEndpointIndex: Int = 0
    private var warpPendingProfile: WarpClient.WarpProfile? = null
    private var warpPendingRtt: Long? = null

    /**
     * The watchdog is stopped first so it cannot switch servers while the tunnels are torn down.
     */
    fun stopVpn() {
        stopWarpWatchdog()
        // Each stop is wrapped on its own so that a failure in one does not skip the other or the
        // state reset.
        runCatching { GameVpnController.stop(appContainer.appContext) }
        runCatching { WarpVpnController.stop() }
        _state.value = _state.value.copy(
            gameVpnActive = false,
            gameVpnTransportLabel = null,
            gameVpnRttMs = null
        )
    }

    /** Ignora el toque si ya hay un boost en curso; si no, arranca la ruta WARP. */
    private fun pingBoostInternal(activity: Activity?) {
        // pingBusy is set synchronously in warpBoostInternal before any coroutine runs, so a
        // second tap during the endpoint fetch is also ignored.
        if (_state.value.pingBusy) return
        warpBoostInternal(activity)
    }

    /** Ruta WARP: registra el dispositivo, elige el endpoint con mejor RTT y, si hay
     *  actividad, pide el permiso a Android antes de subir el túnel. */
    private fun warpBoostInternal(activity: Activity?) {
        _state.value = _state.value.copy(pingBusy = true)
        viewModelScope.launch {
            // Endpoints WARP ordenados por RTT: el primero se usa y los siguientes son
            // respaldo si no confirma handshake/tráfico.
            val ranked = withContext(Dispatchers.IO) { fetchWarpEndpoints() }
            // With no measured endpoint the device is never registered and the boost ends here.
            if (ranked.isEmpty()) {
                _state.value = _state.value.copy(
                    pingBusy = false,
                    pingMessage = tr(
                        _state.value.language,
                        "No se pudo medir ningún servidor WARP. No se activó el boost.",
                        "Could not measure any WARP server. Boost was not activated."
                    )
                )
                return@launch
            }
            val base = try {
                withContext(Dispatchers.IO) { registerWarpDevice() }
            } catch (e: Throwable) {
                _state.value = _state.value.copy(
                    pingBusy = false,
                    pingMessage = tr(
                        _state.value.language,
                        "No se pudo registrar el dispositivo WARP: ${e.message ?: "error"}",
                        "Could not register the WARP device: ${e.message ?: "error"}"
                    )
                )
                return@launch
            }
            warpBaseProfile = base
            warpRankedEndpoints = ranked
            // Each new boost starts again from the best-ranked endpoint.
            warpEndpointIndex = 0
            // The permission request is only possible with an activity, so userInitiated depends
            // on one being present.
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
        // An index past the end of the list means every endpoint was tried.
        val ep = warpRankedEndpoints.getOrNull(warpEndpointIndex)
        if (ep == null) {
            warpGiveUp(error = null, confirmed = false)
            return
        }
        // Host + puerto concretos del endpoint elegido.
        val profile = base.copy(endpointHost = ep.host, endpointPort = ep.port, rttMs = ep.rttMs)
        // Kept in fields because finishWarpBoost reads them later, possibly after the permission
        // round trip.
        warpPendingProfile = profile
        warpPendingRtt = ep.rttMs
        val endpointLabel = "WARP ${ep.host}"
        _state.value = _state.value.copy(
            gameStatus1 = rttResult(endpointLabel, ep.rttMs),
            gameStatus2 = rttResult(endpointLabel, ep.rttMs),
            pingBusy = true
        )
        appContainer.ping.warmUp(appContainer.ping.bestTarget())
        appContainer.ads.setLowLatency(true)
        if (userInitiated && activity != null) {
            val intent = runCatching { WarpVpnController.prepare(activity) }.getOrNull()
            if (intent != null) {
                // Returns without starting the tunnel. warpPendingProfile, warpPendingRtt and
                // pingBusy stay set so the tunnel can start once the permission result arrives
                // under request code 2001.
                activity.startActivityForResult(intent, 2001)
                return
            }
        }
        finishWarpBoost()
    }

    /** Sube el túnel y le da ~3 s para confirmar la conexión. */
    private fun finishWarpBoost() {
        viewModelScope.launch {
            val profile = warpPendingProfile ?: return@launch
            val rtt = warpPendingRtt
            var err: Throwable? = null
            val started = try {
                withContext(Dispatchers.IO) { startWarpTunnel(profile) }
                true
            } catch (e: Throwable) { err = e; false }
            // Confirmación real = handshake + tráfico (no solo "iniciado"): hasta 12 sondeos
            // cada 250 ms; el toggle VERDE solo se enciende si confirma.
            var stableConfirmed = false
            if (started) {
                // At most 12 checks 250 ms apart, so about 3 s of waiting. Each check runs before
                // its delay, so a tunnel that is already confirmed skips the wait.
                for (attempt in 0 until 12) {
                    if (WarpVpnController.confirmed()) {
                        stableConfirmed = true
                        break
                    }
                    delay(250)
                }
            }
            if (started && stableConfirmed) {
                warpPendingProfile = null
                warpPendingRtt = null
                val endpointLabel = "WARP · ${profile.endpointHost}"
                _state.value = _state.value.copy(
                    pingProgress = 0,
                    gameStatus1 = rttResult(endpointLabel, rtt),
                    gameStatus2 = rttResult(endpointLabel, rtt),
                    pingBusy = false,
                    gameVpnConfirmed = true,
                    gameVpnActive = true,
                    gameVpnTransportLabel = endpointLabel,
                    gameVpnRttMs = rtt,
                    pingMessage = tr(
                        _state.value.language,
                        "Túnel WARP activo con ${profile.endpointHost}. " +
                            "RTT al nodo WARP: ${rtt ?: 0L} ms (no al servidor del juego). " +
                            "Es un túnel de todo el sistema. Si deja de responder, se prueba otro servidor.",
                        "WARP tunnel active with ${profile.endpointHost}. " +
                            "RTT to WARP node: ${rtt ?: 0L} ms (not to the game server). " +
                            "It is a system-wide tunnel. If it stops responding, another server is tried."
                    )
                )
                // The watchdog is only started after a confirmed handshake and traffic.
                startWarpWatchdog()
            } else {
                // Ni handshake ni tráfico en 3 s: se apaga ESTE túnel y se prueba el siguiente
                // endpoint.
                WarpVpnController.stop()
                warpPendingProfile = null
                warpPendingRtt = null
                val current = warpEndpointIndex
                val next = current + 1
                if (next >= warpRankedEndpoints.size) {
                    // err is null when the tunnel started but never confirmed. It holds the start
                    // failure only when startWarpTunnel threw.
                    warpGiveUp(error = err?.message, confirmed = false)
                } else {
                    warpEndpointIndex = next
                    // The next server's 1-based position is current + 2. For example, with current
                    // = 0 and 3 endpoints the message reads "2/3".
                    _state.value = _state.value.copy(
                        pingMessage = tr(
                            _state.value.language,
                            "WARP ${profile.endpointHost} no confirmó handshake/tráfico. " +
                                "Probando el servidor ${current + 2}/${warpRankedEndpoints.size}…",
                            "WARP ${profile.endpointHost} did not confirm handshake/traffic. " +
                                "Trying server ${current + 2}/${warpRankedEndpoints.size}…"
                        )
                    )
                    delay(500)   // pequeño respiro entre subidas de túnel
                    val base = warpBaseProfile
                    // Retries pass no activity and userInitiated = false, so the permission prompt
                    // is never shown again and warpAttempt goes straight to finishWarpBoost.
                    if (base == null) warpGiveUp(error = null, confirmed = false)
                    else warpAttempt(base, activity = null, userInitiated = false)
                }
            }
        }
    }

}
