package com.evtalin.gaming.data

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.evtalin.gaming.EvtaLinApplication

/**
 * Tras reiniciar, los cambios de wm size / wm density siguen activos: se restauran si los aplicó
 * EVTALIN.
 */
class BootRestoreReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        val pending = goAsync()
        Thread {
            try { (context.applicationContext as EvtaLinApplication).container.gfx.restoreOnBoot() } finally { pending.finish() }
        }.start()
    }
}
