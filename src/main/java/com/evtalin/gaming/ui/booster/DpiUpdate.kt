/*
 * Sets DPI on a config copy from text.
 */
package com.evtalin.gaming.ui.booster

import com.evtalin.gaming.data.GfxConfig

internal class DpiUpdate(private val text: String) : (GfxConfig) -> GfxConfig {
    override fun invoke(current: GfxConfig): GfxConfig {
        // "700" becomes 640, "-5" becomes 0, and non-numeric text gives 0.
        return current.copy(dpi = text.toIntOrNull()?.coerceIn(0, 640) ?: 0)
    }
}
