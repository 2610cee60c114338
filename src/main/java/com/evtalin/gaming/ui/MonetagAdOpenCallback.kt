package com.evtalin.gaming.ui

import android.app.Activity
import androidx.lifecycle.viewModelScope
import com.evtalin.gaming.ads.MonetagAdEvents
import com.evtalin.gaming.ads.MonetagAdResult
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

class MonetagAdOpenCallback(
    private val token: Int,
    private val viewModel: MainViewModel,
    private val onSuccess: () -> Unit,
    private val attempts: Ref.IntRef,
    private val maxRetries: Int,
    private val onFailure: (String) -> Unit,
    private val activity: Activity,
    private val minSeconds: Int
) {
    /**
     * A watched ad ends the gate, a failure retries up to maxRetries, then onFailure runs.
     */
    operator fun invoke(result: MonetagAdResult) {
        // A result from a superseded gate is dropped, so it cannot unlock or fail the current one.
        if (token != viewModel.adGateToken) {
            return
        }
        if (result.watched) {
            // The listener and gate flag are cleared before onSuccess runs.
            MonetagAdEvents.onFinished = null
            viewModel.adGateActive = false
            onSuccess()
            return
        }
        val current = attempts.element
        // From 0 with maxRetries 2, the first two failures retry and the third ends the gate.
        attempts.element = current + 1
        if (attempts.element <= maxRetries) {
            viewModel._state.value = viewModel._state.value.copy(
                hero = "Anuncio no valido (" + (result.error ?: "error") + "). Reintentando..."
            )
            viewModel.viewModelScope.launch {
                MonetagAdOpenRetry(token, viewModel, activity, minSeconds, onFailure, onSuccess, attempts, maxRetries).run()
            }
            return
        }
        MonetagAdEvents.onFinished = null
        viewModel.adGateActive = false
        val error = result.error
        // A fixed message is used when the ad reports no error.
        onFailure(error ?: "No se pudo cargar el anuncio.")
    }
}
