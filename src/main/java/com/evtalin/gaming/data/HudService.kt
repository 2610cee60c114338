package com.evtalin.gaming.data

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.evtalin.gaming.EvtaLinApplication

/**
 * HUD flotante: una etiqueta sobre otras apps con RAM, batería y temperatura, refrescada cada
 * segundo. Solo se muestra con el permiso "Mostrar sobre otras apps"; sin él, el servicio se para.
 */
class HudService : Service() {

    private val handler = Handler(Looper.getMainLooper())
    private var hud: TextView? = null
    private val tick = object : Runnable {
        override fun run() {
            val s = (application as EvtaLinApplication).container.metrics.snapshot()
            hud?.text = "RAM ${s.usedRamPercent}% · Bat ${s.batteryPercent}% · ${s.batteryTemperatureC} °C"
            handler.postDelayed(this, 1_000)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(NOTIFICATION_ID, notification())
        if (!Settings.canDrawOverlays(this)) {
            stopSelf()
            return START_NOT_STICKY
        }
        if (hud == null) {
            val view = TextView(this).apply {
                setTextColor(0xFFF7F3FF.toInt())
                setBackgroundColor(0xCC140D26.toInt())
                textSize = 11f
                setPadding(16, 8, 16, 8)
            }
            val type = if (Build.VERSION.SDK_INT >= 26) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            else @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE
            val params = WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT,
            ).apply { gravity = Gravity.TOP or Gravity.START; x = 16; y = 96 }
            getSystemService(WindowManager::class.java)?.addView(view, params)
            hud = view
            handler.post(tick)
        }
        return START_STICKY
    }

    private fun notification(): Notification {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, "EVTALIN HUD", NotificationManager.IMPORTANCE_LOW)
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("EVTALIN HUD")
            .setContentText("HUD de rendimiento activo")
            .setSmallIcon(android.R.drawable.ic_menu_manage)
            .setOngoing(true)
            .build()
    }

    override fun onDestroy() {
        handler.removeCallbacks(tick)
        hud?.let { view -> runCatching { getSystemService(WindowManager::class.java)?.removeView(view) } }
        hud = null
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "evtalin_hud"
        private const val NOTIFICATION_ID = 2404

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, HudService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, HudService::class.java))
        }
    }
}
