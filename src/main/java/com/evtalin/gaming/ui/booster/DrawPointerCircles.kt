/*
 * Builds a draw lambda that marks each tracked pointer with a faint wide halo and a solid inner
 * dot.
 */
package com.evtalin.gaming.ui.booster

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.evtalin.gaming.ui.electricBlue

private fun drawPointerCircles(points: SnapshotStateList<Offset>): DrawScope.() -> Unit {
    return {
        // Reads the list when invoked, so it draws the positions current at that time.
        points.forEach { point ->
            drawCircle(color = electricBlue.copy(alpha = 0.35f), radius = 46f, center = point)
            drawCircle(color = electricBlue, radius = 16f, center = point)
        }
    }
}
