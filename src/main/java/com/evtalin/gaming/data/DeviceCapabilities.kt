package com.evtalin.gaming.data

/**
 * Capacidades reales del movil + recomendaciones derivadas.
 */
data class DeviceCapabilities(
    val model: String,
    val soc: String,
    val android: String,
    val sdk: Int,
    val cores: Int,
    val totalRamMb: Long,
    val gles: String,
    val resolution: String,
    val refreshRate: Float,
    val densityDpi: Int,
    // Derivado
    val tier: String,            // ALTO | MEDIO-ALTO | MEDIO | BAJO
    val recommendedFps: Int,
    val recommendedResolution: String,
    val recommendedGraphics: String,
    val notes: List<String>,
)
