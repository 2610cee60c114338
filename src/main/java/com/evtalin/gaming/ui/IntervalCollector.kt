/*
 * Forwards each emitted interval to the ads component, then stores it as interstitialMs in state.
 */
package com.evtalin.gaming.ui

import kotlinx.coroutines.flow.FlowCollector

class IntervalCollector(private val viewModel: MainViewModel) : FlowCollector<Long> {
    override suspend fun emit(interval: Long) {
        viewModel.c.ads.setInterval(interval)
        viewModel._state.value = viewModel._state.value.copy(interstitialMs = interval)
    }
}
