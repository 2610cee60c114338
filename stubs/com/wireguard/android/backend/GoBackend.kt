// Stand-in for the WireGuard tunnel library (com.wireguard.android:tunnel), which no registry here
// serves. It stands for a device-level VPN: GoBackend keeps each tunnel's state and config, and its
// statistics report no traffic and no handshake, since no packet leaves this machine.
package com.wireguard.android.backend

import android.content.Context
import com.wireguard.config.Config
import com.wireguard.crypto.Key

interface Tunnel {
    enum class State { DOWN, TOGGLE, UP }
    fun getName(): String
    fun onStateChange(newState: State)
}

class Statistics(private val peerKeys: List<Key>) {
    class PeerStats(private val handshakeMillis: Long) {
        fun latestHandshakeEpochMillis(): Long = handshakeMillis
    }
    fun totalRx(): Long = 0L
    fun peers(): Array<Key> = peerKeys.toTypedArray()
    fun peer(key: Key): PeerStats? = if (key in peerKeys) PeerStats(0L) else null
}

class GoBackend(private val context: Context) {
    private val configs = mutableMapOf<String, Config>()

    fun getState(tunnel: Tunnel): Tunnel.State =
        if (tunnel.getName() in configs) Tunnel.State.UP else Tunnel.State.DOWN

    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        val up = state == Tunnel.State.UP || (state == Tunnel.State.TOGGLE && getState(tunnel) == Tunnel.State.DOWN)
        if (up) configs[tunnel.getName()] = requireNotNull(config) { "A tunnel needs a config to go up" }
        else configs.remove(tunnel.getName())
        return getState(tunnel).also(tunnel::onStateChange)
    }

    fun getStatistics(tunnel: Tunnel): Statistics =
        Statistics(configs[tunnel.getName()]?.peers?.map { it.publicKey }.orEmpty())

    open class VpnService : android.net.VpnService() {
        private var owner: GoBackend? = null
        fun setOwner(backend: GoBackend) { owner = backend }
    }
}
