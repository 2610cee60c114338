/*
 * Returns a copy of the config with only the vsync flag set to the given value.
 */
package com.evtalin.gaming.ui.booster

import com.evtalin.gaming.data.GfxConfig

internal class VsyncUpdate(private val enabled: Boolean) : (GfxConfig) -> GfxConfig {
    override fun invoke(current: GfxConfig): GfxConfig {
        return current.copy(vsync = enabled)
    }
}
