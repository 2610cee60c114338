/*
 * Holds two composable slots for a game search field: a small placeholder in the secondary text
 * colour and an electric-blue search icon. Each is stored as a lambda so callers can pass it
 * straight in as field content.
 */
package com.evtalin.gaming.ui.booster

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.evtalin.gaming.ui.electricBlue
import com.evtalin.gaming.ui.textSecondary

object MyGamesSectionTexts {
    internal val searchPlaceholder: @Composable () -> Unit = { Text("Buscar juego...", color = textSecondary, fontSize = 12.sp) }

    /**
     * A null contentDescription marks the icon as decorative, so accessibility services skip it.
     */
    internal val searchIcon: @Composable () -> Unit = { Icon(Icons.Filled.Search, contentDescription = null, tint = electricBlue) }
}
