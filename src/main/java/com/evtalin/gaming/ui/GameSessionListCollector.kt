package com.evtalin.gaming.ui

import com.evtalin.core.model.GameSession
import kotlinx.coroutines.flow.FlowCollector

class GameSessionListCollector(private val viewModel: MainViewModel) : FlowCollector<List<GameSession>> {
    override suspend fun emit(sessions: List<GameSession>) {
        // Replaces history wholesale; an empty list clears the recent sessions.
        viewModel._state.value = viewModel._state.value.copy(history = sessions)
    }
}
