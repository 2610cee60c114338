package com.evtalin.gaming.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

/**
 * The click handler is remembered so the button keeps one lambda instance across recompositions.
 * It reads the state when clicked, so it never flips a stale value.
 */
@Composable
private fun EvtaLinTopBar(
    uiState: State<MainUiState>,
    showSettings: MutableState<Boolean>,
) = androidx.compose.material3.TopAppBar(
    title = appTitle(),
    actions =
        {
            StatusChip(uiState.value.license.state)
            val onSettings = remember { { showSettings.value = !showSettings.value } }
            IconButton(onClick = onSettings) { settingsIcon() }
        },
    colors =
        androidx.compose.material3.TopAppBarDefaults.topAppBarColors(
            containerColor = navy900,
            titleContentColor = textPrimary,
        ),
)
