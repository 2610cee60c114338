/*
 * Sets quality on a config copy from a position in QualityLevel's declaration order.
 */
package com.evtalin.gaming.ui.booster

import com.evtalin.gaming.data.GfxConfig
import com.evtalin.gaming.data.QualityLevel

internal class QualityLevelUpdate(private val index: Int) : (GfxConfig) -> GfxConfig {
    override fun invoke(current: GfxConfig): GfxConfig {
        // An out-of-range index throws.
        return current.copy(quality = QualityLevel.values()[index])
    }
}
