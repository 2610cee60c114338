package com.evtalin.gaming.data

/** Una fila de información del dispositivo: etiqueta y valor. */
data class InfoRow(
    val label: String,
    val value: String
)
