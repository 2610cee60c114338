package com.evtalin.gaming.ui.booster

import com.evtalin.gaming.data.GfxConfig

internal class ReflectionsUpdate(private val enabled: Boolean) : (GfxConfig) -> GfxConfig {
    /**
     * Returns a copy with only reflections changed.
     */
    override fun invoke(current: GfxConfig): GfxConfig {
        return current.copy(reflections = enabled)
    }
}
