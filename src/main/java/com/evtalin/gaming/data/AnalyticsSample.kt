package com.evtalin.gaming.data

/**
 * Una muestra agregada en un instante: porcentajes de RAM, almacenamiento y batería,
 * y temperatura.
 */
data class AnalyticsSample(
    val at: Long,
    val ramUsedPercent: Int,
    val storageUsedPercent: Int,
    val batteryPercent: Int,
    val temperatureC: Float
)
