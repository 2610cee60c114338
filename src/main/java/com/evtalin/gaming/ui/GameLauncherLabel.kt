/*
 * Renders a game's label as 12 sp text. The RowScope receiver means it can only be called inside
 * row content.
 */
package com.evtalin.gaming.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.evtalin.core.model.GameApp

@Composable
private fun RowScope.GameLauncherLabel(g: GameApp) {
    Text(g.label, fontSize = 12.sp)
}
