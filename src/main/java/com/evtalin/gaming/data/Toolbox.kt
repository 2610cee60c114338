/*
 * Gathers device, permission and process facts from Android system services and the caller's
 * capability data, and turns them into display rows or pass/fail checks. Apart from the held
 * Context and a fixed list of release notes it keeps no state, so every call recomputes its result
 * and the calls can run in any order. Failed lookups in process listing, app counting and backup
 * writing are turned into empty lists, zero counts or a returned message instead of being thrown.
 * Backups go through MediaStore on Android 10 and later and through a plain file on older
 * versions.
 */
package com.evtalin.gaming.data

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import android.provider.MediaStore
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import com.evtalin.core.model.DeviceSnapshot
import java.io.File

/** Permisos reales, compatibilidad, info del equipo, procesos y copias. */
class Toolbox(private val context: Context) {

    /**
     * Fixed release-note lines, ordered newest version first.
     */
    val changelog = listOf(
        "1.2.0 · Editor GFX completo con resolución, sombras, texturas, MSAA, FPS, escala y más.",
        "1.2.0 · Shizuku integrado de verdad con permiso de shell sin root.",
        "1.2.0 · Herramientas: caché, restauración, procesos, dispositivo, compatibilidad y copias.",
        "1.2.0 · Anuncios más largos e incerrables; se aplica solo al terminar.",
        "1.1.0 · Interfaz simple: Inicio, GFX Tool, Ping Booster y PRO.",
        "1.0.0 · Métricas reales, PRO por PayPal y anuncios dentro de la app."
    )

    /**
     * Returns one entry per running app process, with its name, an importance label and a game
     * flag, ordered games first and then alphabetically.
     */
    fun runningProcesses(gamePackages: Set<String>): List<ProcessInfo> {
        // A missing service or a failing query returns an empty list instead of throwing.
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            ?: return emptyList()

        @Suppress("DEPRECATION")
        val procs = runCatching { am.runningAppProcesses }.getOrNull() ?: return emptyList()

        // Sorting by !isGame puts game entries first because false orders before true, and
        // take(40) runs after sorting, so non-games are dropped before any game is.
        return procs.map { p ->
            val importance = when {
                // Lower importance values mean more important, so each branch catches everything
                // up to its threshold; a foreground service at 125 fails the 100 check, passes 200
                // and is labelled Visible.
                p.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND -> "Primer plano"
                p.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE -> "Visible"
                p.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE -> "Servicio"
                p.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND -> "Segundo plano"
                else -> "Inactivo"
            }
            // Prefix match, so a process named pkg:remote is flagged when pkg is in the set; an
            // empty set flags nothing.
            ProcessInfo(p.processName, importance, gamePackages.any { p.processName.startsWith(it) })
        }.sortedWith(compareBy({ !it.isGame }, { it.name })).take(40)
    }

    /**
     * Each CheckInfo holds a label, a pass flag and a detail string; a null system service counts
     * as not granted through the == true comparisons.
     */
    fun permissionChecks(): List<CheckInfo> {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val runningApps = runCatching {
            @Suppress("DEPRECATION")
            context.packageManager.getInstalledApplications(PackageManager.GET_META_DATA).size
        }.getOrDefault(0)

        // When access is granted, uid 0 is reported as root and any other uid as shell/ADB.
        return listOf(
            CheckInfo("Shizuku (shell sin root)", ShizukuBridge.isGranted(),
                if (ShizukuBridge.isGranted()) "Concedido · " + (if (ShizukuBridge.uid() == 0) "root" else "shell/ADB") else "No concedido"),
            CheckInfo("Mostrar sobre otras apps", Settings.canDrawOverlays(context), "Necesario para el HUD flotante"),
            CheckInfo("Notificaciones", NotificationManagerCompat.from(context).areNotificationsEnabled(), "Avisos del servicio de juego"),
            CheckInfo("Acceso a notificaciones", nm?.isNotificationPolicyAccessGranted == true, "Modo No Molestar durante el juego"),
            CheckInfo("Sin optimización de batería", pm?.isIgnoringBatteryOptimizations(context.packageName) == true, "Evita que Android detenga el boost"),
            CheckInfo("Detección de juegos", runningApps > 1, "$runningApps aplicaciones visibles"),
            CheckInfo("Internet", cm?.activeNetwork != null, "Necesario para anuncios reales y ping")
        )
    }

    /**
     * Checks the device against fixed minimums: 3500 MB of RAM, a GLES major version of 3, a
     * 64-bit ABI and more than two refresh rates; the Android row always passes.
     */
    fun compatibility(caps: DeviceCapabilities?, hz: List<Int>): List<CheckInfo> {
        // Takes the first major.minor pair in the GLES string, so a string containing 3.2 gives 3;
        // null caps, no match or a non-numeric group give 0, which fails the check.
        val glesMajor = caps?.gles?.let { Regex("""(\d+)\.(\d+)""").find(it)?.groupValues?.getOrNull(1)?.toIntOrNull() } ?: 0
        // Both arm64-v8a and x86_64 contain 64, so either one passes the 64-bit row.
        val abis = Build.SUPPORTED_ABIS

        // The refresh row counts every entry of hz, but its detail shows only positive ones; [60,
        // 90, 120] passes while [60, 120] does not.
        return listOf(
            CheckInfo("Android 6.0+", true, "API ${Build.VERSION.SDK_INT}"),
            CheckInfo("Memoria suficiente", (caps?.totalRamMb ?: 0L) >= 3500L, "${caps?.totalRamMb ?: 0L} MB RAM"),
            CheckInfo("OpenGL ES 3.0+", glesMajor >= 3, caps?.gles ?: "?"),
            CheckInfo("Arquitectura 64 bits", abis.any { it.contains("64") }, abis.joinToString(", ")),
            CheckInfo("Panel multirrefresco", hz.size > 2, hz.filter { it > 0 }.joinToString(", ") + " Hz"),
            CheckInfo("Shizuku disponible", ShizukuBridge.isGranted(), "Permiso de shell sin root")
        )
    }

    /**
     * Rows appear only for non-null sources, capability rows before snapshot rows, so two nulls
     * give an empty list.
     */
    fun deviceInfo(caps: DeviceCapabilities?, snapshot: DeviceSnapshot?): List<InfoRow> = buildList {
        caps?.let {
            add(InfoRow("Dispositivo", it.model))
            add(InfoRow("Procesador", it.soc))
            add(InfoRow("Android", "${it.android} (API ${it.sdk})"))
            add(InfoRow("Núcleos", it.cores.toString()))
            add(InfoRow("RAM total", "${it.totalRamMb} MB"))
            add(InfoRow("Pantalla", it.resolution))
            // toInt truncates, so 119.9 is shown as 119 Hz; free storage below is truncated the
            // same way.
            add(InfoRow("Refresco", "${it.refreshRate.toInt()} Hz"))
            add(InfoRow("Densidad", "${it.densityDpi} dpi"))
            add(InfoRow("OpenGL ES", it.gles))
            add(InfoRow("Categoría", it.tier))
        }
        snapshot?.let {
            add(InfoRow("Batería", "${it.batteryPercent}% · ${it.batteryTemperatureC} °C"))
            add(InfoRow("Almacenamiento", "${it.storageFreeGb.toInt()} GB libres"))
            add(InfoRow("RAM en uso", "${it.usedRamPercent}%"))
        }
    }

    /** Guarda la copia de respaldo en Downloads. Devuelve una ruta o mensaje visible. */
    fun saveBackup(text: String, fileName: String): String {
        // Any exception on either path becomes the returned message, so callers show the result
        // string and never get a throw.
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, fileName)
                    put(MediaStore.Downloads.MIME_TYPE, "text/plain")
                    // IS_PENDING set to 1 hides the entry from other apps while it is written; the
                    // update below sets it to 0 so the file becomes visible.
                    put(MediaStore.Downloads.IS_PENDING, 1)
                }
                // A null insert returns the error text straight from saveBackup, skipping the
                // write.
                val uri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                    ?: return "No se pudo crear el archivo en Descargas"
                // toByteArray encodes as UTF-8, the same charset writeText uses on the older path.
                context.contentResolver.openOutputStream(uri)?.use { it.write(text.toByteArray()) }
                values.clear(); values.put(MediaStore.Downloads.IS_PENDING, 0)
                context.contentResolver.update(uri, values, null, null)
                "Copia guardada en Descargas/$fileName"
            } else {
                // Before Android 10 the file is written directly into the public Downloads
                // directory.
                val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName)
                file.writeText(text)
                "Copia guardada en ${file.absolutePath}"
            }
        } catch (e: Exception) {
            "No se pudo guardar: ${e.message ?: "error"}"
        }
    }
}
