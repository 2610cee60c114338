/*
 * Mirrors the currently active game session from a flow into the view model's state each time the
 * flow emits.
 */
package com.evtalin.gaming.ui

import com.evtalin.core.model.GameSession
import kotlinx.coroutines.flow.FlowCollector

class GameSessionCollector(private val viewModel: MainViewModel) : FlowCollector<GameSession?> {
    override suspend fun emit(session: GameSession?) {
        // Null is stored as-is, clearing activeSession.
        viewModel._state.value = viewModel._state.value.copy(activeSession = session)
    }
}
