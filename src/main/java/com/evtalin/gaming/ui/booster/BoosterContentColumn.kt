/*
 * Renders the booster screen body: a padded, scrolling column that shows one section composable,
 * chosen by the current value of the shared sectionState, followed by a fixed gap. The section
 * state is owned outside this class but is also written here by navigation callbacks, so changing
 * it recomposes the column with the new branch.
 */
package com.evtalin.gaming.ui.booster

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evtalin.gaming.ui.MainUiState
import com.evtalin.gaming.ui.MainViewModel

internal class BoosterContentColumn(
    private val padding: PaddingValues,
    private val viewModel: MainViewModel,
    private val sectionState: MutableState<BoosterSection>,
    private val uiState: State<MainUiState>
) {
    @Composable
    operator fun invoke() {
        // Padding and imePadding come before verticalScroll, so the insets stay fixed around the
        // viewport and the content scrolls inside them.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .imePadding()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Each of the seven BoosterSection values has its own branch, so adding a value to the
            // enum needs a matching branch here.
            when (sectionState.value) {
                BoosterSection.HOME -> {
                    // The remembered lambda gives DashboardSection the same instance across
                    // recompositions.
                    val onNavigate = remember { { section: BoosterSection -> sectionState.value = section } }
                    DashboardSection(uiState.value, viewModel, onNavigate)
                }
                // This callback is created fresh on each composition but makes the same write to
                // sectionState.
                BoosterSection.GAMES -> MyGamesSection(uiState.value, viewModel) { sectionState.value = it }
                BoosterSection.GFX -> GfxToolSection(uiState.value, viewModel)
                BoosterSection.TOOLS -> ToolsSection(uiState.value, viewModel)
                BoosterSection.SETTINGS -> SettingsSection(uiState.value, viewModel)
                BoosterSection.PING -> PingBoosterSection(uiState.value, viewModel)
                BoosterSection.PRO -> PaymentsSection(uiState.value, viewModel)
            }
            // The 18 dp gap follows whichever section is shown and scrolls with it.
            Spacer(Modifier.height(18.dp))
        }
    }
}
