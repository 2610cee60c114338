package com.evtalin.gaming.ads

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Interstitial de Monetag mostrado en una Activity propia (MonetagAdActivity),
 * con una espera mínima antes de poder cerrarlo.
 */
class MonetagAds(context: Context) {

    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val opening = AtomicBoolean(false)
    private var lastShownAt: Long = prefs.getLong(KEY_LAST_SHOWN, 0L)

    private var enabled = true
    private var paused = false
    private var intervalMs: Long = 0L

    val url: String get() = "https://uplcm.com/4/MONETAG_ZONE_ID"

    fun setInterval(ms: Long) {
        // Negative values are clamped to 0, which means no spacing between ads.
        intervalMs = ms.coerceAtLeast(0L)
    }

    fun setLowLatency(enabled: Boolean) {
        // Low-latency mode blocks ads entirely until it is turned off.
        paused = enabled
    }

    fun setEnabled(value: Boolean) {
        enabled = value
    }

    /**
     * Muestra un anuncio si han pasado [intervalMs] desde el último anuncio y no está en
     * pausa. Devuelve true si el anuncio se abrió para mostrarse ahora. Se puede forzar
     * ignorando el intervalo.
     *
     * [minSeconds] es la espera mínima antes de poder cerrar; se pasa a la Activity del
     * anuncio.
     */
    fun maybeShow(activity: Activity, isPro: Boolean, force: Boolean = false, minSeconds: Int = 15): Boolean {
        if (isPro || !enabled || paused || url.isBlank() || activity.isFinishing || activity.isDestroyed) {
            return false
        }
        // Only one caller can be opening an ad at a time. A concurrent call returns false at once
        // instead of waiting.
        if (!opening.compareAndSet(false, true)) return false
        try {
            val now = System.currentTimeMillis()
            // lastShownAt is read from prefs, so the spacing survives restarts. For example, with
            // a 60000 ms interval and the last ad at 10000, a call at 50000 is skipped because
            // 40000 < 60000.
            if (!force && now - lastShownAt < intervalMs) return false

            val intent = Intent(activity, MonetagAdActivity::class.java)
                .putExtra("monetag_ad_url", url)
                .putExtra("monetag_min_seconds", minSeconds)
            activity.startActivity(intent)
            // The timestamp is recorded only after startActivity returns. A failed launch does not
            // use up the interval.
            lastShownAt = now
            prefs.edit().putLong(KEY_LAST_SHOWN, now).apply()
            return true
        } catch (e: Exception) {
            Log.w(TAG, "No se pudo abrir el anuncio de Monetag", e)
            return false
        } finally {
            // This runs on every exit path, including early returns and exceptions, so the guard
            // never stays stuck.
            opening.set(false)
        }
    }

}

private const val TAG = "MonetagAds"

private const val PREFS_NAME = "monetag_ads"

private const val KEY_LAST_SHOWN = "last_shown_ms"
