package com.evtalin.gaming.ui

import kotlinx.coroutines.flow.FlowCollector

class FirstStringCollector(private val viewModel: MainViewModel) : FlowCollector<String> {
    override suspend fun emit(raw: String) {
        // Stores the raw string as modelKey, unparsed and unchecked.
        viewModel._state.value = viewModel._state.value.copy(modelKey = raw)
    }
}
