/*
 * Pushes each emitted list of analytics samples into the view model's state, replacing the
 * previous list and keeping all other fields.
 */
package com.evtalin.gaming.ui

import com.evtalin.gaming.data.AnalyticsSample
import kotlinx.coroutines.flow.FlowCollector

class AnalyticsSamplesCollector(private val viewModel: MainViewModel) : FlowCollector<List<AnalyticsSample>> {
    override suspend fun emit(samples: List<AnalyticsSample>) {
        viewModel._state.value = viewModel._state.value.copy(analytics = samples)
    }
}
