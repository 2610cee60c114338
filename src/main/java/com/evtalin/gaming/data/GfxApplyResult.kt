package com.evtalin.gaming.data

/**
 * savedOnly lists GFX keys stored but not written into the game; it is empty by default.
 */
data class GfxApplyResult(
    val ok: Boolean,
    val lines: List<String>,
    /** Claves GFX guardadas pero NO escritas en el juego. */
    val savedOnly: List<String> = emptyList()
)
