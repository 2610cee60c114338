/*
 * Sets resolution mode on a config copy from a position in ResolutionMode's declaration order.
 */
package com.evtalin.gaming.ui.booster

import com.evtalin.gaming.data.GfxConfig
import com.evtalin.gaming.data.ResolutionMode

internal class ResolutionModeUpdate(private val index: Int) : (GfxConfig) -> GfxConfig {
    override fun invoke(current: GfxConfig): GfxConfig {
        // An out-of-range index throws.
        return current.copy(resolution = ResolutionMode.values()[index])
    }
}
