/*
 * Puts an activity's window into a keep-awake, full-brightness state, optionally with
 * priority-only Do Not Disturb, and later reverses it. apply records the earlier brightness and
 * whether DND was really set in an UltraState. restore needs that same state and the same window
 * to undo exactly those changes.
 */
package com.evtalin.gaming.data

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.WindowManager

/**
 * Modo Ultra: mantiene la pantalla encendida, sube el brillo y activa un perfil
 * silencioso real con el permiso de "Acceso a notificaciones".
 */
class UltraModeManager(private val context: Context) {

    private val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Any exception while querying is read as not granted.
     */
    val isDndAccessGranted: Boolean
        get() = runCatching { nm.isNotificationPolicyAccessGranted }.getOrDefault(false)

    /**
     * NEW_TASK lets this intent be started from a non-activity context.
     */
    fun dndAccessIntent(): Intent =
        Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    fun apply(activity: Activity, useDnd: Boolean): UltraState {
        val lp = activity.window.attributes
        // Read before overwriting; -1 means the window follows the system brightness, and restore
        // writes this value back.
        val previous = lp.screenBrightness

        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        lp.screenBrightness = 1f
        // Reassigning the attributes is what pushes the brightness change to the window.
        activity.window.attributes = lp

        var dndApplied = false
        // dnd ends up true only when access was granted and setInterruptionFilter did not throw,
        // so restore leaves alone any DND state it did not set.
        if (useDnd && isDndAccessGranted) {
            runCatching {
                nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
                dndApplied = true
            }
        }
        return UltraState(active = true, keepScreenOn = true, dnd = dndApplied, previousBrightness = previous)
    }

    fun restore(activity: Activity, state: UltraState) {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val lp = activity.window.attributes
        lp.screenBrightness = state.previousBrightness
        activity.window.attributes = lp

        if (state.dnd) {
            // Sets interruptions fully back on, not to whatever filter was active before apply.
            runCatching { nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL) }
        }
    }
}
