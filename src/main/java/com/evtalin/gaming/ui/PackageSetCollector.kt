package com.evtalin.gaming.ui

import kotlinx.coroutines.flow.FlowCollector

class PackageSetCollector(private val viewModel: MainViewModel) : FlowCollector<Set<String>> {
    override suspend fun emit(v: Set<String>) {
        // Replaces installedPackages wholesale; an empty set clears the list.
        viewModel._state.value = viewModel._state.value.copy(installedPackages = v)
    }
}
