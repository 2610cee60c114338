/*
 * Lists the screen's sections, each with a Spanish title, a shorter label and a filled Material
 * icon. NavigationBarItems walks values() in declaration order, so reordering these entries
 * reorders the bottom items.
 */
package com.evtalin.gaming.ui.booster

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Paid
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material.icons.filled.Tune
import androidx.compose.ui.graphics.vector.ImageVector

enum class BoosterSection(val title: String, val shortLabel: String, val icon: ImageVector) {
    HOME("Inicio", "Inicio", Icons.Filled.Dashboard),
    GAMES("Mis juegos", "Juegos", Icons.Filled.SportsEsports),
    GFX("GFX Tool", "GFX", Icons.Filled.Tune),
    PING("Ping Booster", "Ping", Icons.Filled.Speed),
    TOOLS("Herramientas", "Tools", Icons.Filled.Build),
    SETTINGS("Ajustes", "Ajustes", Icons.Filled.Settings),
    /**
     * PRO is the section that ProSectionSelector switches to.
     */
    PRO("PRO", "PRO", Icons.Filled.Paid)
}
