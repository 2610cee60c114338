package com.evtalin.gaming.data

/** Una verificación: nombre, ok/no, y el detalle. */
data class CheckInfo(
    val name: String,
    val ok: Boolean,
    val detail: String
)
