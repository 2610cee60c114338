/*
 * Builds a callback that steps a shared color index forward.
 */
package com.evtalin.gaming.ui.booster

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

internal fun cycleColor(
    screenColors: List<Pair<String, Color>>,
    colorIndex: MutableState<Int>
): () -> Unit {
    return {
        // With three colors, index 2 wraps to 0.
        colorIndex.value = (colorIndex.value + 1) % screenColors.size
    }
}
