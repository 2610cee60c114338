/*
 * Shows a minus sign while the expanded flag is set and a plus otherwise. The RowScope receiver
 * limits it to row content.
 */
package com.evtalin.gaming.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun RowScope.GameLauncherExpandIcon(expanded: MutableState<Boolean>) {
    Text(if (expanded.value) "−" else "+")
}
