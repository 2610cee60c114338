/*
 * Stores a float render scale on a config copy as an Int, truncated so 74.9 becomes 74.
 */
package com.evtalin.gaming.ui.booster

import com.evtalin.gaming.data.GfxConfig

internal class RenderScaleUpdate(private val value: Float) : (GfxConfig) -> GfxConfig {
    override fun invoke(current: GfxConfig): GfxConfig {
        return current.copy(renderScale = value.toInt())
    }
}
