package com.evtalin.gaming.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evtalin.core.model.GameApp
import com.evtalin.gaming.AppContainer
import com.evtalin.gaming.data.GameVpnController
import com.evtalin.gaming.data.ShizukuBridge
import com.evtalin.gaming.data.UltraState
import com.evtalin.gaming.data.VpnNode
import com.evtalin.gaming.data.WarpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Each update copies the current MainUiState, so a writer replaces only the fields it names.
 */
class MainViewModel(private val c: AppContainer) : ViewModel() {

    private val _state = MutableStateFlow(MainUiState())
    val state: StateFlow<MainUiState> = _state.asStateFlow()

    private var pendingGameToLaunch: GameApp? = null
    private var ultraState = UltraState()

    // Failover del túnel de juego: nodos ordenados, índice del intento
    // actual, número de rotaciones y watchdog del túnel.
    private var vpnRankedNodes: List<VpnNode> = emptyList()
    /**
     * Position in vpnRankedNodes of the node currently being tried.
     */
    private var vpnNodeIndex = 0
    private var vpnFailovers = 0
    private var vpnWatchdogJob: Job? = null
    private var pendingVpnNode: VpnNode? = null
    private var pendingVpnDirectRtt: Long? = null
    // Momento del último estado conectado con RTT medido.
    private var lastVpnRttAt = 0L
    // Intento actual de WARP: endpoint probado, config candidata y watchdog de caída.
    private var warpRankedEndpoints: List<WarpClient.EndpointRtt> = emptyList()
    private var warpEndpointIndex = 0
    private var warpBaseProfile: WarpClient.WarpProfile? = null
    private var warpPendingProfile: WarpClient.WarpProfile? = null
    private var warpPendingRtt: Long? = null
    private var warpWatchdogJob: Job? = null

    // Token de la cadena de medición de ping.
    private var pingChainToken = 0
    // Puerta del anuncio intersticial en curso y su token.
    private var adGateActive = false
    private var adGateToken = 0
    private var displayConfirmJob: Job? = null

    init {
        refreshGames()
        viewModelScope.launch {
            // Si la licencia se inicializa bien no hace falta recuperar nada;
            // si no, se toma el purchaseId cacheado para el payPal.restore
            // de abajo.
            val cachedPurchaseId =
                if (c.license.initialize()) null
                else c.license.cachedPurchaseId()
            // Runs after the license step finishes, so the refreshed state, including
            // interstitialMs, is read only after that step.
            refreshAll()
            // Sincroniza el intervalo de anuncios con el estado recién refrescado.
            c.ads.setInterval(_state.value.interstitialMs)
            // Recuperación de la compra: si PayPal está configurado y hay un
            // purchaseId guardado, se reconsulta la orden por su id.
            val recoveryId = cachedPurchaseId
            // A restore happens only when initialization failed, because the cached id is null
            // otherwise. A blank id is also skipped.
            if (c.payPal.isConfigured() && !recoveryId.isNullOrBlank()) {
                c.payPal.restore(recoveryId)
            }
        }
        collect()
        // Se refresca el estado de Shizuku al cambiar el permiso o el binder.
        ShizukuBridge.setOnPermissionChanged { granted ->
            refreshShizuku()
            // Status is set after refreshShizuku, so it is copied onto the refreshed Shizuku
            // fields and those fields do not overwrite it.
            _state.value = _state.value.copy(
                status = if (granted) "Permiso de Shizuku concedido" else "Permiso de Shizuku denegado"
            )
        }
        ShizukuBridge.setOnBinderChanged {
            refreshShizuku()
        }
        refreshShizuku()
        // Estado visible del túnel de optimización de juego (tarjeta + chip).
        GameVpnController.setOnStateChanged { connected, nodeId, rttMs ->
            // Solo con el túnel conectado y un RTT medido se marca la hora
            // del último RTT válido.
            if (connected && rttMs != null) {
                // Disconnected or unmeasured updates keep the previous timestamp, which stays 0
                // until the first measured connection.
                lastVpnRttAt = System.currentTimeMillis()
            }
            // rttMs is stored even when null, so an update without a measurement clears the shown
            // RTT.
            _state.value = _state.value.copy(
                tunnelConnected = connected,
                tunnelNode = nodeId,
                vpnRttMs = rttMs
            )
        }
        // Número de endpoints WARP y núcleo VPN disponible.
        _state.value = _state.value.copy(
            warpEndpointCount = WarpClient.endpointCount(),
            vpnCoreAvailable = true
        )
        // Restaura resolución y DPI originales si quedaron alterados y avisa
        // al usuario cuando se aplicó.
        viewModelScope.launch {
            // Display restoration runs on the IO dispatcher. A null result, or one whose ok is
            // false, leaves the status unchanged.
            val orig = withContext(Dispatchers.IO) { restoreDisplaySettings(c.appContext) }
            if (orig != null && orig.ok) {
                _state.value = _state.value.copy(
                    status = "Tras reiniciar se restauraron resolución y DPI originales."
                )
            }
        }
    }

    // Re-evalúa el puente de Shizuku (instalado / disponible / concedido).
    private fun refreshShizuku() {
        _state.value = _state.value.copy(
            shizukuInstalled = ShizukuBridge.isInstalled(c.appContext),
            shizukuAvailable = ShizukuBridge.isAvailable(),
            shizukuGranted = ShizukuBridge.isGranted()
        )
    }

}
