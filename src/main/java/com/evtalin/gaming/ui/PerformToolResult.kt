/*
 * Maps a tool key to a dialog title and display lines by querying the view model's capability,
 * metrics, graphics and toolbox helpers, or the Shizuku bridge. Each branch runs synchronously on
 * the calling thread and builds all its lines before returning. Any key not matched yields a
 * generic title with a single unknown-option line.
 */
package com.evtalin.gaming.ui

import android.app.Activity
import com.evtalin.gaming.data.ShizukuBridge

/** Runs tool action and returns (title, lines). */
@Suppress("CyclomaticComplexMethod")
internal fun performToolResult(
    viewModel: MainViewModel,
    key: String,
    activity: Activity,
): Pair<String, List<String>> = when (key) {
    "compat" -> {
        // Capabilities and refreshed graphics options feed the compatibility check, and each entry
        // renders with a filled dot when ok and a hollow one otherwise.
        val caps = viewModel.c.capabilities.read()
        val gfx = viewModel.c.gfx.refreshOptions(activity)
        "Comprobador de compatibilidad" to viewModel.c.toolbox.compatibility(caps, gfx).map { entry ->
            (if (entry.ok) "●" else "○") + " " + entry.name + ": " + entry.detail
        }
    }
    "device" -> {
        val caps = viewModel.c.capabilities.read()
        val metrics = viewModel.c.metrics.snapshot()
        "Información del dispositivo" to viewModel.c.toolbox.deviceInfo(caps, metrics).map { row ->
            "${row.label}: ${row.value}"
        }
    }
    "processes" -> {
        // Package names of the currently listed games let the toolbox flag running processes that
        // are games.
        val names = viewModel._state.value.games.map { it.packageName }.toSet()
        val rows = viewModel.c.toolbox.runningProcesses(names)
        "Procesos detectados (${rows.size})" to rows.map { row ->
            "${row.name} · ${row.importance}${if (row.isGame) " · JUEGO" else ""}"
        }
    }
    "cache" -> "Limpiador de caché" to listOf(
        "Se liberaron ${viewModel.c.metrics.clearOwnCaches() / 1024} KB de la caché de EVTALIN.",
    )
    "permissions" -> "Comprobador de permisos" to viewModel.c.toolbox.permissionChecks().map { e ->
        (if (e.ok) "●" else "○") + " " + e.name + ": " + e.detail
    }
    "backup" -> {
        // The millisecond timestamp gives each backup file a time-based name.
        val name = "evtalin-perfiles-${System.currentTimeMillis()}.txt"
        "Copia de seguridad" to listOf(
            viewModel.c.toolbox.saveBackup(viewModel.c.gfx.backup(), name)
        )
    }
    "changelog" -> "Registro de cambios" to viewModel.c.toolbox.changelog
    "shizuku" -> {
        // A uid of -1 is shown as unavailable, 0 as root, and any other value as shell/ADB.
        val uid = ShizukuBridge.uid()
        "Detector de Shizuku" to listOf(
            "Instalado: ${if (ShizukuBridge.isInstalled(viewModel.c.appContext)) "sí" else "no"}",
            "Servicio conectado: ${if (ShizukuBridge.isAvailable()) "sí" else "no"}",
            "Permiso concedido: ${if (ShizukuBridge.isGranted()) "sí" else "no"}",
            "Tipo: ${when { uid == -1 -> "no disponible"; uid == 0 -> "root"; else -> "shell/ADB (uid $uid)" }}",
            "Explicación:Permiso de shell sin root; no modifica archivos de otros juegos."
        )
    }
    else -> "Herramienta" to listOf("Opción desconocida.")
}
