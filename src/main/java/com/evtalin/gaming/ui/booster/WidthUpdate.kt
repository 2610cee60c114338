/*
 * Sets custom width on a config copy from text.
 */
package com.evtalin.gaming.ui.booster

import com.evtalin.gaming.data.GfxConfig

internal class WidthUpdate(private val text: String) : (GfxConfig) -> GfxConfig {
    override fun invoke(current: GfxConfig): GfxConfig {
        // Non-numeric text yields 1280, and no range is checked.
        return current.copy(customWidth = text.toIntOrNull() ?: 1280)
    }
}
