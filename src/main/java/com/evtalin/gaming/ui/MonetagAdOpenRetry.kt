package com.evtalin.gaming.ui

import android.app.Activity
import kotlin.jvm.internal.Ref

class MonetagAdOpenRetry(
    private val token: Int,
    private val viewModel: MainViewModel,
    private val activity: Activity,
    private val minSeconds: Int,
    private val onFailure: (String) -> Unit,
    private val onSuccess: () -> Unit,
    private val attempts: Ref.IntRef,
    private val maxRetries: Int
) {
    /**
     * Retries after 500 ms, sharing the attempts counter so the retry limit spans every try.
     */
    suspend fun run() {
        kotlinx.coroutines.delay(500L)
        // A newer ad gate invalidates this pending retry
        if (token != viewModel.adGateToken) {
            return
        }
        // The same token is passed again as openToken.
        viewModel.withMonetagAdOpen(
            activity = activity,
            minSeconds = minSeconds,
            onFailure = onFailure,
            openToken = token,
            onSuccess = onSuccess,
            attempts = attempts,
            maxRetries = maxRetries
        )
    }
}
