/*
 * Returns a copy of the config with animation scale set to the given float, with no range check.
 */
package com.evtalin.gaming.ui.booster

import com.evtalin.gaming.data.GfxConfig

internal class AnimationScaleUpdate(private val value: Float) : (GfxConfig) -> GfxConfig {
    override fun invoke(current: GfxConfig): GfxConfig {
        return current.copy(animationScale = value)
    }
}
