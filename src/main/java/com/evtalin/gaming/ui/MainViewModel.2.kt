package com.evtalin.gaming.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evtalin.gaming.AppContainer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MainViewModel(
    private val appContainer: AppContainer,
) : ViewModel() {

    /**
     * Each collector copies the latest state and replaces only its own field.
     */
    private val _state = MutableStateFlow(MainUiState())
    val state: StateFlow<MainUiState> = _state.asStateFlow()

    private fun collect() {
        viewModelScope.launch {
            appContainer.license.state.collect { license ->
                _state.value = _state.value.copy(
                    license = license,
                    simulateActiveEntitlement = false,
                )
            }
        }
        viewModelScope.launch { appContainer.ads.ready.collect { ready -> _state.value = _state.value.copy(adsSdkReady = ready) } }
        viewModelScope.launch { appContainer.ads.consentGranted.collect { granted -> _state.value = _state.value.copy(consentGranted = granted) } }
        viewModelScope.launch { appContainer.tempUnlocks.unlocked.collect { unlocked -> _state.value = _state.value.copy(unlockAllActive = unlocked) } }
        viewModelScope.launch {
            appContainer.settings.selectedGames.collect { packages ->
                _state.value = _state.value.copy(selectedGames = packages)
                // Any change to the selection rebuilds allApps and profiles.
                mergeSelectedGames(packages)
            }
        }
        viewModelScope.launch {
            appContainer.settings.language.collect { language ->
                _state.value = _state.value.copy(strings = Strings.forLanguage(language))
            }
        }
        viewModelScope.launch { appContainer.settings.interstitialIntervalMs.collect { interval -> _state.value = _state.value.copy(interstitialIntervalMs = interval) } }
        viewModelScope.launch { appContainer.sessions.history.collect { history -> _state.value = _state.value.copy(sessionHistory = history) } }
        viewModelScope.launch { appContainer.sessions.activeSession.collect { active -> _state.value = _state.value.copy(activeSessionId = active?.id) } }
        viewModelScope.launch { appContainer.payPal.events.collect { event -> _state.value = _state.value.copy(payment = event) } }
        viewModelScope.launch { appContainer.settings.favorites.collect { favorites -> _state.value = _state.value.copy(favorites = favorites) } }
        viewModelScope.launch { appContainer.analytics.samples.collect { samples -> _state.value = _state.value.copy(analytics = samples) } }
    }

    fun refreshDevice() {
        _state.value = _state.value.copy(snapshot = appContainer.metrics.snapshot())
    }

    fun refreshGames() {
        mergeSelectedGames(_state.value.selectedGames)
    }

    private fun mergeSelectedGames(selected: Set<String>) {
        viewModelScope.launch {
            // Selected packages come first, followed by the remaining launchable apps.
            val apps = appContainer.appCatalog.installedGames()
                .filter { it.isLaunchable }
                .associateBy { it.packageName }
            // A selected package missing from the launchable catalog gets a placeholder named
            // after its last dotted segment, so "com.example.racer" shows as "racer". It is
            // launchable only if it is a suggested package.
            val manual = selected.mapNotNull { packageName ->
                apps[packageName] ?: InstalledApp(
                    packageName = packageName,
                    label = packageName.substringAfterLast('.'),
                    isGame = true,
                    isLaunchable = packageName in _state.value.suggestedPackages,
                )
            }
            val manualSet = manual.mapTo(mutableSetOf()) { it.packageName }
            // Filtering on manualSet stops a selected app from appearing twice. Selection order is
            // kept ahead of the catalog order.
            val ordered = manual + apps.values.filterNot { it.packageName in manualSet }
            _state.value = _state.value.copy(
                allApps = ordered,
                profiles = ordered.associate { app ->
                    app.packageName to appContainer.profiles.profile(app.packageName)
                },
            )
        }
    }

}
