/*
 * Lays out the tools area with a 14 dp spacer between each pair of sections. The GFX guide section
 * receives only the state, training receives neither argument, and the other two get both the
 * state and the view model.
 */
package com.evtalin.gaming.ui.booster

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evtalin.gaming.ui.MainUiState
import com.evtalin.gaming.ui.MainViewModel

/** Herramientas: Ultra Mode, analíticas, guía GFX y entrenamiento, una tras otra. */
@Composable
fun ToolsSection(state: MainUiState, vm: MainViewModel) {
    UltraModeSection(state, vm)
    Spacer(Modifier.height(14.dp))
    AnalyticsSection(state, vm)
    Spacer(Modifier.height(14.dp))
    GfxGuideSection(state)
    Spacer(Modifier.height(14.dp))
    TrainingSection()
}
