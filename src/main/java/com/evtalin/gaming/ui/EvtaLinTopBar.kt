/*
 * Top app bar with a bold fixed title. Its actions are a license chip, built from the current UI
 * state, and a settings button that toggles a flag owned by the caller.
 */
package com.evtalin.gaming.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import com.evtalin.gaming.ui.booster.LicenseChip
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

/**
 * The opt-in is needed because Material 3 marks TopAppBar as experimental. The settings lambda is
 * remembered once, so recompositions keep the same instance. It reads showSettings when clicked,
 * so each tap flips the current value and alternately shows and hides whatever the caller ties to
 * that flag.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
internal fun EvtaLinTopBar(
    uiState: State<MainUiState>,
    showSettings: MutableState<Boolean>,
) = androidx.compose.material3.TopAppBar(
    title = { Text("EVTALIN", fontWeight = FontWeight.ExtraBold) },
    actions =
        {
            LicenseChip(uiState.value) { }
            val onSettings = remember { { showSettings.value = !showSettings.value } }
            IconButton(onClick = onSettings) { Icon(Icons.Filled.Settings, contentDescription = "Ajustes") }
        },
    colors =
        androidx.compose.material3.TopAppBarDefaults.topAppBarColors(
            containerColor = navy900,
            titleContentColor = textPrimary,
        ),
)
