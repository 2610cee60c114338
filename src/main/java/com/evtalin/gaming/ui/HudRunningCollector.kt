package com.evtalin.gaming.ui

import kotlinx.coroutines.flow.FlowCollector

class HudRunningCollector(private val viewModel: MainViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(started: Boolean) {
        // Mirrors the emitted flag into hudRunning; nothing else changes.
        viewModel._state.value = viewModel._state.value.copy(hudRunning = started)
    }
}
