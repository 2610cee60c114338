/*
 * Wraps a fixed string as a RowScope composable that draws it as 10sp text, ignoring the scope
 * argument.
 */
package com.evtalin.gaming.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class PingBoostLabel(
    private val label: String,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(label, fontSize = 10.sp)
    }
}
