/*
 * Turns one device snapshot and its capability profile into an ordered list of coaching tips, each
 * with a severity. The RAM, temperature and battery checks each add exactly one tip. A storage
 * warning is added only when storage is nearly full. A recommended-settings tip always follows,
 * and then one tip for each capability note.
 */
package com.evtalin.gaming.data

import com.evtalin.core.model.DeviceSnapshot

object GameCoach {
    fun tips(d: DeviceSnapshot, caps: DeviceCapabilities): List<CoachTip> = buildList {
        when {
            // Thresholds are checked from highest to lowest, so the first match wins. For example,
            // 90% gives BAD, 75% gives WARN and 60% gives GOOD.
            d.usedRamPercent >= 85 -> add(CoachTip("RAM muy ocupada", "Cierra apps en segundo plano antes de abrir el juego. Uso actual: ${d.usedRamPercent}%.", CoachTip.Severity.BAD))
            d.usedRamPercent >= 70 -> add(CoachTip("RAM alta", "Queda poco margen. Cerrar apps puede evitar tirones.", CoachTip.Severity.WARN))
            else -> add(CoachTip("RAM saludable", "Hay margen suficiente para jugar (${d.usedRamPercent}% en uso).", CoachTip.Severity.GOOD))
        }
        when {
            // The comparison is inclusive, so 43.0 C is BAD and 40.5 C is WARN.
            d.batteryTemperatureC >= 43f -> add(CoachTip("Temperatura alta", "El dispositivo esta a ${d.batteryTemperatureC} C. Baja el brillo y evita cargar mientras juegas.", CoachTip.Severity.BAD))
            d.batteryTemperatureC >= 38f -> add(CoachTip("Temperatura elevada", "Vigila el calor: ${d.batteryTemperatureC} C. Quita la funda si se calienta.", CoachTip.Severity.WARN))
            else -> add(CoachTip("Temperatura normal", "Temperatura actual: ${d.batteryTemperatureC} C.", CoachTip.Severity.GOOD))
        }
        when {
            // Low battery counts only when the device is not charging. For example, 10% while
            // charging falls to the Cargando WARN tip instead.
            d.batteryPercent <= 15 && !d.isCharging -> add(CoachTip("Bateria baja", "Conecta el cargador; el modo ahorro puede limitar el rendimiento.", CoachTip.Severity.BAD))
            d.isCharging -> add(CoachTip("Cargando", "Si notas calor, juega sin cargar para reducir la temperatura.", CoachTip.Severity.WARN))
            else -> add(CoachTip("Bateria suficiente", "Nivel actual: ${d.batteryPercent}%.", CoachTip.Severity.GOOD))
        }
        // The check includes 90%, and there is no GOOD counterpart, so below 90% no storage tip is
        // added.
        if (d.storageUsedPercent >= 90) {
            add(CoachTip("Almacenamiento casi lleno", "Menos del 10% libre puede ralentizar actualizaciones y cargas.", CoachTip.Severity.WARN))
        }
        add(CoachTip("Ajuste recomendado", "Para este equipo (${caps.tier}): ${caps.recommendedFps} FPS, ${caps.recommendedResolution.lowercase()} y ${caps.recommendedGraphics.lowercase()}.", CoachTip.Severity.GOOD))
        // Each note becomes its own WARN tip after the recommended-settings tip. An empty notes
        // list adds nothing.
        caps.notes.forEach { add(CoachTip("Consejo del dispositivo", it, CoachTip.Severity.WARN)) }
    }
}
