package com.evtalin.gaming.ui.booster

import com.evtalin.gaming.data.GfxConfig

internal class GpuRenderUpdate(private val enabled: Boolean) : (GfxConfig) -> GfxConfig {
    /**
     * Returns a copy with only gpuRender changed.
     */
    override fun invoke(current: GfxConfig): GfxConfig {
        return current.copy(gpuRender = enabled)
    }
}
