/*
 * Sets the config copy's FPS cap to the FPS_OPTIONS entry at the given index.
 */
package com.evtalin.gaming.ui.booster

import com.evtalin.gaming.data.GfxConfig

internal class FpsLimitUpdate(private val index: Int) : (GfxConfig) -> GfxConfig {
    override fun invoke(current: GfxConfig): GfxConfig {
        return current.copy(fpsCap = FPS_OPTIONS[index])
    }
}
