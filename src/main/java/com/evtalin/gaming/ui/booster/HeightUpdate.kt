/*
 * Sets custom height on a config copy from text.
 */
package com.evtalin.gaming.ui.booster

import com.evtalin.gaming.data.GfxConfig

internal class HeightUpdate(private val text: String) : (GfxConfig) -> GfxConfig {
    override fun invoke(current: GfxConfig): GfxConfig {
        // Non-numeric text yields 720, and no range is checked.
        return current.copy(customHeight = text.toIntOrNull() ?: 720)
    }
}
