/*
 * Sets texture level on a config copy from a position in TextureLevel's declaration order.
 */
package com.evtalin.gaming.ui.booster

import com.evtalin.gaming.data.GfxConfig
import com.evtalin.gaming.data.TextureLevel

internal class TextureLevelUpdate(private val index: Int) : (GfxConfig) -> GfxConfig {
    override fun invoke(current: GfxConfig): GfxConfig {
        // An out-of-range index throws.
        return current.copy(textures = TextureLevel.values()[index])
    }
}
