package com.evtalin.gaming.ui

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evtalin.gaming.AppContainer
import com.evtalin.gaming.data.GameVpnController
import com.evtalin.gaming.data.PingBooster
import com.evtalin.gaming.data.PingResult
import com.evtalin.gaming.data.VpnNode
import com.evtalin.gaming.data.WarpClient
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel : ViewModel() {

    internal val appContainer = AppContainer.get()
    internal val _state = MutableStateFlow(MainUiState())
    private var vpnWatchdogJob: kotlinx.coroutines.Job? = null
    internal var vpnRankedNodes: List<VpnNode> = emptyList()
    internal var vpnNodeIndex: Int = 0
    internal var vpnFailovers: Int = 0
    private var pendingVpnNode: VpnNode? = null
    private var pendingVpnDirectRtt: Long? = null
    private var warpPendingProfile: WarpClient.WarpProfile? = null
    private var warpPendingRtt: Long? = null
    internal var pingChainToken: Int = 0
    private var lastVpnRttAt: Long = 0L
    fun setPingTarget(index: Int) {
        // Earlier results belong to the old target and are cleared.
        _state.value = _state.value.copy(pingTarget = index, pingResult = null, pingBoostResult = null)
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

    private suspend fun measureRoute(target: PingBooster.Target, samples: Int = 6): PingResult =
        appContainer.ping.measure(probeTarget(target), samples)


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
        // A second tap is ignored while a measurement or an ad chain is already running.
        if (_state.value.pingBusy || _state.value.pingAdTarget > 0) return
        if (appContainer.license.isPro) { pingBoost(activity); return }
        val total = 3
        // Each new chain takes a fresh token, so callbacks from an older chain find a mismatch in
        // next() and stop.
        val token = ++pingChainToken
        var watched = 0
        _state.value = _state.value.copy(
            pingAdTarget = total, pingAdWatched = 0,
            pingAdMessage = "Mira 3 anuncios para activar Ping Boost (0/3)",
        )
        fun next() {
            // Cancelación limpia: un click nuevo (nuevo token) mata la cadena vieja.
            if (token != pingChainToken) return
            withMonetagAd(
                activity,
                15,
                {
                    watched++
                    _state.value = _state.value.copy(
                        pingAdWatched = watched,
                        pingAdMessage = null,
                    )
                    if (watched >= total) {
                        pingBoostInternal(activity)
                    } else {
                        next()
                    }
                },
                { attempts ->
                    _state.value = _state.value.copy(
                        pingAdMessage = "No cargó ningún anuncio (intento $attempts). " +
                            "Desactiva AdBlock o el cortafuegos de tu tele.",
                    )
                },
            )
        }
        next()
    }

    fun pingBoost() = pingBoostInternal(null)

    fun pingBoost(activity: Activity) = pingBoostInternal(activity)

    /**
     * A null RTT becomes a single-sample result with full loss, zero times and an error text.
     */
    internal fun rttResult(label: String, rtt: Long?): PingResult = PingResult(
        host = label,
        count = 1,
        minRtt = rtt ?: 0,
        avgRtt = rtt ?: 0,
        maxRtt = rtt ?: 0,
        loss = if (rtt == null) 1 else 0,
        error = if (rtt == null) "Sin respuesta" else null,
    )

    fun requestVpn(activity: Activity, node: VpnNode, directRtt: Long?) {
        pendingVpnNode = node
        pendingVpnDirectRtt = directRtt
        // If prepare throws, it is treated like a null intent and the tunnel starts without a
        // permission screen.
        val intent = runCatching { GameVpnController.prepare(activity) }.getOrNull()
        if (intent == null) {
            startVpnNow(node)
            finishVpnBoost()
        } else {
            activity.startActivityForResult(intent, 2001)
        }
    }

    fun onVpnPermissionResult(granted: Boolean) {
        // A pending Warp profile takes precedence, and the VPN-node path is not touched in that
        // case.
        if (warpPendingProfile != null) {
            if (granted) {
                finishWarpBoost()
            } else {
                warpPendingProfile = null
                warpPendingRtt = null
                _state.value = _state.value.copy(
                    pingBusy = false,
                    pingAdMessage = "VPN no autorizada: se mantiene la ruta sin túnel.",
                )
            }
            return
        }
        val node = pendingVpnNode
        pendingVpnNode = null
        if (granted && node != null) {
            startVpnNow(node)
            finishVpnBoost()
        } else {
            pendingVpnDirectRtt = null
            _state.value = _state.value.copy(
                pingBusy = false,
                pingAdMessage = "VPN no autorizada: se mantiene la ruta sin túnel.",
            )
        }
    }

    // Espera a que el túnel reporte RTT (25 intentos de 300 ms) y lo compara con la ruta
    // directa; si empeora o no responde, la VPN se detiene.
    private fun finishVpnBoost() {
        viewModelScope.launch {
            // The run is skipped when no pending node is set at the moment this coroutine starts.
            val node = pendingVpnNode ?: return@launch
            var tries = 0
            // This waits at most 25 × 300 ms = 7.5 s for the tunnel to become active and report an
            // RTT.
            while ((!_state.value.vpnActive || _state.value.vpnRttMs == null) && tries < 25) {
                delay(300)
                tries++
            }
            val directRtt = pendingVpnDirectRtt
            val vpnRtt = _state.value.vpnRttMs
            // A missing or zero direct RTT never counts as worse. With direct 80 ms and tunnel 95
            // ms, the tunnel is judged worse and stopped.
            val worse = directRtt != null && directRtt > 0L && vpnRtt != null && vpnRtt > directRtt
            val noResponse = vpnRtt == null
            if (worse || noResponse) {
                stopVpn()
                stopVpnWatchdog()
                vpnRankedNodes = emptyList()
            }
            // pingBoostResult holds the direct RTT and pingResult holds the tunnel RTT, both
            // labelled with the node.
            _state.value = _state.value.copy(
                pingBoostResult = rttResult(node.label, directRtt),
                pingTarget = 0,
                pingResult = rttResult(node.label, vpnRtt),
                pingBusy = false,
                lowLatency = !worse && !noResponse,
                pingAdMessage = when {
                    noResponse -> "El nodo ${node.label} no confirmó RTT por el canal UDP. VPN detenida."
                    worse -> "VPN detenida: el canal al nodo subió de $directRtt a $vpnRtt ms. Se conserva la ruta original."
                    else -> "Túnel de juego activo con ${node.label} · $directRtt -> $vpnRtt ms al nodo. Si el canal empeora, se apaga solo."
                },
            )
            pendingVpnDirectRtt = null
            if (!worse && !noResponse) {
                startVpnWatchdog()
            }
        }
    }

    // Si el canal del nodo pasa más de 12 s sin RTT, prueba el siguiente nodo de la lista;
    // agotados los nodos, desactiva el túnel.
    private fun startVpnWatchdog() {
        // Only one watchdog runs at a time, so a restart replaces the previous loop.
        vpnWatchdogJob?.cancel()
        vpnWatchdogJob = viewModelScope.launch {
            // The loop ends when the node list is cleared or low-latency mode is switched off.
            while (vpnRankedNodes.isNotEmpty() && _state.value.lowLatency) {
                delay(3000)
                // If the VPN was stopped by other means, the watchdog exits without failing over.
                if (!_state.value.vpnActive) return@launch
                // This is checked every 3 s, so a silent channel is detected between 12 and about
                // 15 s after the last RTT timestamp.
                if (System.currentTimeMillis() - lastVpnRttAt > 12_000L) {
                    val current = vpnRankedNodes.getOrNull(vpnNodeIndex)
                    stopVpn()
                    // Give up once every other node has had a turn. With 3 nodes, failovers go 0
                    // then 1 then 2, and at 2 the check 2+1 >= 3 stops the tunnel. So there are at
                    // most size-1 switches.
                    if (vpnRankedNodes.size == 1 || vpnFailovers + 1 >= vpnRankedNodes.size) {
                        vpnRankedNodes = emptyList()
                        _state.value = _state.value.copy(
                            lowLatency = false,
                            pingAdMessage = "El canal del nodo ${current?.label ?: "actual"} dejó de responder. Túnel desactivado para no empeorar tu ping.",
                        )
                        return@launch
                    }
                    vpnFailovers++
                    vpnNodeIndex = (vpnNodeIndex + 1) % vpnRankedNodes.size
                    val node = vpnRankedNodes[vpnNodeIndex]
                    _state.value = _state.value.copy(
                        vpnLabel = node.label,
                        vpnRttMs = null,
                        pingAdMessage = "${current?.label ?: "Nodo"} sin respuesta. Probando ${node.label}…",
                    )
                    delay(700)
                    startVpnNow(node)
                    // The timestamp is reset after switching so the new node gets a full 12 s
                    // window.
                    lastVpnRttAt = System.currentTimeMillis()
                }
            }
        }
    }

    private fun stopVpnWatchdog() {
        vpnWatchdogJob?.cancel()
        vpnWatchdogJob = null
    }

    private fun startVpnNow(node: VpnNode) {
        val packageName = selectedGame()?.packageName
        lastVpnRttAt = System.currentTimeMillis()
        // A start failure is reported through the state and clears pingBusy instead of
        // propagating.
        runCatching { GameVpnController.start(appContainer.appContext, node, packageName) }
            .onFailure { e ->
                _state.value = _state.value.copy(
                    pingBusy = false,
                    pingAdMessage = "No se pudo activar la VPN: ${e.message ?: "error"}",
                )
            }
    }
}
