/*
 * Sets anti-aliasing on a config copy from a position.
 */
package com.evtalin.gaming.ui.booster

import com.evtalin.gaming.data.AaMode
import com.evtalin.gaming.data.GfxConfig

internal class AaModeUpdate(private val index: Int) : (GfxConfig) -> GfxConfig {
    override fun invoke(current: GfxConfig): GfxConfig {
        // Index follows the enum's declaration order; an out-of-range index throws.
        return current.copy(antiAliasing = AaMode.values()[index])
    }
}
