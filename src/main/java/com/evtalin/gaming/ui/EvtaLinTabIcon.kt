/*
 * Draws a tab's vector icon with no content description, so it is treated as decorative.
 */
package com.evtalin.gaming.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

@Composable
internal fun EvtaLinTabIcon(icon: ImageVector) {
    androidx.compose.material3.Icon(icon, contentDescription = null)
}
