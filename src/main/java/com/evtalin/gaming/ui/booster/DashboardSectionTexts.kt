/*
 * Defines Spanish labels for the dashboard's buttons, game-picker title, search placeholder and
 * package-entry hint, each held as a composable lambda that can be passed straight into a slot
 * parameter. The button labels take a RowScope receiver, which is the receiver Material3 button
 * content slots use.
 */
package com.evtalin.gaming.ui.booster

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.evtalin.gaming.ui.electricBlue
import com.evtalin.gaming.ui.textPrimary
import com.evtalin.gaming.ui.textSecondary

// Shared text content used by the dashboard section
internal val changeButtonText: @Composable (RowScope.() -> Unit) = { Text("Cambiar", color = electricBlue, fontSize = 11.sp) }
/**
 * Uses textSecondary instead of the blue accent, so it looks muted next to the "Cambiar" label.
 */
internal val removeButtonText: @Composable (RowScope.() -> Unit) = { Text("Quitar", color = textSecondary, fontSize = 11.sp) }

internal val doneButtonText: @Composable (RowScope.() -> Unit) = {
    Text("Listo", color = electricBlue)
}

internal val pickGameTitle: @Composable () -> Unit = { Text("Elegir juego", color = textPrimary, fontWeight = FontWeight.Bold) }

internal val searchPlaceholder: @Composable () -> Unit = {
    Text("Buscar...", color = textSecondary, fontSize = 12.sp)
}

/**
 * The example shows the dotted Android package-name form that users are expected to paste.
 */
internal val packageHint: @Composable () -> Unit = {
    Text("O pega un paquete: com.empresa.juego", color = textSecondary, fontSize = 11.sp)
}

internal val addPackageButtonText: @Composable (RowScope.() -> Unit) = {
    Text("Agregar paquete", color = electricBlue, fontSize = 11.sp)
}
