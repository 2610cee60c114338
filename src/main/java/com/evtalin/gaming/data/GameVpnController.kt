package com.evtalin.gaming.data

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService

import androidx.core.content.ContextCompat

/** Arranca, para y publica el estado del nodo de juego (feedback a la UI). */
object GameVpnController {
    const val ACTION_START = "com.evtalin.gaming.vpn.START"
    const val ACTION_STOP = "com.evtalin.gaming.vpn.STOP"
    const val EXTRA_HOST = "host"; const val EXTRA_PORT = "port"
    const val EXTRA_LABEL = "label"; const val EXTRA_GAME = "game"

    /** Devuelve un Intent de consentimiento si hace falta; null si ya hay permiso. */
    fun prepare(activity: Activity): Intent? = VpnService.prepare(activity)

    /**
     * gamePackage may be null; the extra is then stored as null.
     */
    fun start(context: Context, node: VpnNode, gamePackage: String?) {
        val i = Intent(context, GameVpnService::class.java)
            .setAction(ACTION_START)
            .putExtra(EXTRA_HOST, node.host)
            .putExtra(EXTRA_PORT, node.port)
            .putExtra(EXTRA_LABEL, node.label)
            .putExtra(EXTRA_GAME, gamePackage)
        // On API 26+, a service started this way must call startForeground promptly or the system
        // stops it.
        ContextCompat.startForegroundService(context, i)
    }

    fun stop(context: Context) {
        context.stopService(Intent(context, GameVpnService::class.java).setAction(ACTION_STOP))
    }

    /** Estado en vivo del servicio para la UI. */
    var onStateChanged: ((active: Boolean, label: String?, rttMs: Long?) -> Unit)? = null

    /**
     * There is a single listener slot, so assigning a new one replaces the old. With no listener,
     * updates are dropped.
     */
    fun notifyState(active: Boolean, label: String?, rttMs: Long?) {
        onStateChanged?.invoke(active, label, rttMs)
    }
}
