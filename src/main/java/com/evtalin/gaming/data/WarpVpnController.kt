/*
 * Runs a single WireGuard tunnel through one lazily created GoBackend shared with WarpVpnService.
 * start builds the config from WarpClient and raises the tunnel. stop, isActive, confirmed and
 * handshakeFresh all act on the tunnel recorded by start, and return false or do nothing when none
 * exists. Backend errors in these queries are swallowed and reported as false.
 */
package com.evtalin.gaming.data

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import com.evtalin.gaming.EvtaLinApplication
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.io.ByteArrayInputStream
import kotlin.jvm.Volatile

/**
 * Controlador global del tunel WireGuard.
 */
object WarpVpnController {
    /**
     * Volatile plus the synchronized re-check in backend() ensure only one GoBackend is created
     * across threads.
     */
    @Volatile private var backend: GoBackend? = null
    private var tunnel: WarpTunnel? = null

    fun backend(): GoBackend = backend ?: synchronized(this) {
        backend ?: GoBackend(EvtaLinApplication.instance.applicationContext).also { backend = it }
    }

    /**
     * Returns the system consent intent when VPN permission is still needed, or null if already
     * granted.
     */
    fun prepare(activity: Activity): Intent? = VpnService.prepare(activity)

    /**
     * Parse errors from Config.parse propagate to the caller before any tunnel is recorded.
     */
    fun start(profile: WarpClient.WarpProfile) {
        val configText = WarpClient.configText(profile)
        val config = Config.parse(ByteArrayInputStream(configText.toByteArray(Charsets.UTF_8)))
        val warp = WarpTunnel()
        tunnel = warp
        backend().setState(warp, Tunnel.State.UP, config)
    }

    /**
     * Failures from the DOWN call are ignored, and the reference is cleared regardless.
     */
    fun stop() {
        val active = tunnel ?: return
        runCatching { backend().setState(active, Tunnel.State.DOWN, null) }
        tunnel = null
    }

    fun isActive(): Boolean {
        val active = tunnel ?: return false
        return runCatching { backend().getState(active) == Tunnel.State.UP }.getOrDefault(false)
    }

    /** Solo considera confirmada una sesion con handshake WireGuard real. */
    fun confirmed(): Boolean {
        // Requires both received bytes and at least one peer with a nonzero handshake time.
        val active = tunnel ?: return false
        return runCatching {
            val statistics = backend().getStatistics(active)
            statistics.totalRx() > 0 && statistics.peers().any { key ->
                statistics.peer(key)?.latestHandshakeEpochMillis()?.let { it > 0 } == true
            }
        }.getOrDefault(false)
    }

    /**
     * Indica si algun peer tuvo un handshake WireGuard hace como mucho `maxAgeMs` ms.
     */
    fun handshakeFresh(maxAgeMs: Long = 180_000): Boolean {
        val active = tunnel ?: return false
        return runCatching {
            val statistics = backend().getStatistics(active)
            val now = System.currentTimeMillis()
            statistics.peers().any { key ->
                val latest = statistics.peer(key)?.latestHandshakeEpochMillis() ?: 0L
                // With the default 180 000 ms, a handshake 200 s ago yields false, while one 60 s
                // ago yields true.
                latest > 0 && now - latest <= maxAgeMs
            }
        }.getOrDefault(false)
    }

    /**
     * Has a fixed name and ignores state callbacks, so state is always read back from the backend.
     */
    class WarpTunnel : Tunnel {
        override fun getName(): String = "evtalin-warp"
        override fun onStateChange(newState: Tunnel.State) = Unit
    }
}
