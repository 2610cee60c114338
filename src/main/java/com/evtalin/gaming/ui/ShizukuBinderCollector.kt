package com.evtalin.gaming.ui

import kotlinx.coroutines.flow.FlowCollector

class ShizukuBinderCollector(private val viewModel: MainViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(binder: Boolean) {
        // Mirrors the emitted flag into shizukuBinder; other fields are copied.
        viewModel._state.value = viewModel._state.value.copy(shizukuBinder = binder)
    }
}
