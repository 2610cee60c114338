package com.evtalin.gaming

import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.robolectric.util.ReflectionHelpers
import kotlin.coroutines.ContinuationInterceptor

/**
 * Compose's main dispatcher keeps the Choreographer of the first test; each test hands it the
 * current one, or the clock never gets idle (Robolectric issues 7055, 9043).
 */
class ComposeIdleRule : TestWatcher() {
    override fun starting(description: Description) {
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        val choreographer = Choreographer.getInstance()
        ReflectionHelpers.setField(dispatcher, "choreographer", choreographer)
        ReflectionHelpers.setField(dispatcher.frameClock, "choreographer", choreographer)
    }
}
