/*
 * Renders the main screen as a Material 3 Scaffold with a top bar, a three-entry bottom navigation
 * bar, a snackbar host and one scrollable body. The class is itself a composable function value,
 * so callers pass an instance wherever a @Composable () -> Unit is expected. Shared state arrives
 * through the injected State and MutableState holders, and reading their values during composition
 * makes the scaffold recompose when they change. Tab clicks go through EvtaLinTabSelect. The body
 * shows one section per composition, and the settings flag wins over the selected tab.
 */
package com.evtalin.gaming.ui

import com.evtalin.gaming.ui.booster.DashboardSection
import com.evtalin.gaming.ui.booster.GfxToolSection
import com.evtalin.gaming.ui.booster.PaymentsSection
import com.evtalin.gaming.ui.booster.SettingsSection
import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Paid
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.evtalin.gaming.R

/**
 * The holders are created by the caller, so the caller decides how long the selected tab and the
 * settings flag survive; this class only reads them, apart from handing tabState to
 * EvtaLinTabSelect.
 */
internal class EvtaLinAppScaffoldContent(
    private val uiState: State<MainUiState>,
    private val showSettingsState: MutableState<Boolean>,
    private val tabState: MutableState<Tab>,
    private val vm: MainViewModel,
    private val activity: Activity,
    private val snackbarHostState: SnackbarHostState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The scaffold passes padding for its top and bottom bars into the content lambda. The
        // body column applies that padding before verticalScroll, so the whole body scrolls as one
        // column between the bars.
        Scaffold(
            topBar = { EvtaLinTopBar(uiState, showSettingsState) },
            bottomBar = {
                NavigationBar(
                    containerColor = navy800,
                    contentColor = textSecondary,
                ) {
                    // Each entry is (tab to icon) to label resource.
                    listOf(
                        Tab.DASHBOARD to Icons.Filled.Dashboard to R.string.nav_dashboard,
                        Tab.TOOLS to Icons.Filled.Build to R.string.nav_tools,
                        Tab.PRO to Icons.Filled.Paid to R.string.nav_pro,
                    ).forEach { (pair, labelRes) ->
                        val (t, icon) = pair
                        // An item is selected only when it equals tabState, so at most one item is
                        // highlighted, and none is while tabState holds Tab.SETTINGS. Each click
                        // builds a fresh EvtaLinTabSelect and invokes it at once.
                        NavigationBarItem(
                            selected = tabState.value == t,
                            onClick = { EvtaLinTabSelect(t, vm, activity, tabState)() },
                            icon = { EvtaLinTabIcon(icon) },
                            label = { EvtaLinTabLabel(labelRes) },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = electricBlue,
                                selectedTextColor = electricBlue,
                                indicatorColor = navy700,
                                unselectedIconColor = textSecondary,
                                unselectedTextColor = textSecondary
                            )
                        )
                    }
                }
            },
            snackbarHost = { SnackbarHost(snackbarHostState) },
            containerColor = navy900
        ) { padding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // While showSettingsState is true, SettingsSection replaces whichever tab is
                // selected. tabState is left untouched, so the previous tab shows again once the
                // flag clears.
                if (showSettingsState.value) {
                    SettingsSection(state = uiState.value, vm = vm)
                } else {
                    when (tabState.value) {
                        Tab.DASHBOARD -> DashboardSection(
                            state = uiState.value,
                            vm = vm,
                            onNavigate = { }
                        )
                        Tab.TOOLS -> GfxToolSection(
                            state = uiState.value,
                            vm = vm
                        )
                        Tab.PRO -> PaymentsSection(
                            state = uiState.value,
                            vm = vm
                        )
                        // Tab.SETTINGS has no bottom-bar entry, yet it renders the same
                        // SettingsSection as the override above.
                        Tab.SETTINGS -> SettingsSection(
                            state = uiState.value,
                            vm = vm
                        )
                    }
                }
            }
        }

    }
}
