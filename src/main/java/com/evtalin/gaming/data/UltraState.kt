/*
 * Records what UltraModeManager.apply changed so that restore can undo it.
 */
package com.evtalin.gaming.data

data class UltraState(
    val active: Boolean = false,
    val keepScreenOn: Boolean = false,
    val dnd: Boolean = false,
    val previousBrightness: Float = -1f
)
