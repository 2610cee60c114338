/*
 * Holds a display size, density and override flag as values.
 */
package com.evtalin.gaming.data

data class DisplayState(
    val size: String,
    val density: String,
    val override: Boolean
)
