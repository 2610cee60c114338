/*
 * Copies each emitted set of unlocked feature keys into the view model's state, leaving other
 * fields unchanged.
 */
package com.evtalin.gaming.ui

import com.evtalin.core.model.FeatureKey
import kotlinx.coroutines.flow.FlowCollector

class FeatureKeysCollector(private val viewModel: MainViewModel) : FlowCollector<Set<FeatureKey>> {
    override suspend fun emit(values: Set<FeatureKey>) {
        viewModel._state.value = viewModel._state.value.copy(unlocked = values)
    }
}
