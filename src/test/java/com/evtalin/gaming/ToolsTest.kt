/*
 * Drives the Tools section: Ultra Mode with its window and Do Not Disturb effects, the analytics
 * sampler, the GFX guide built from detected capabilities, and the reaction and aim trainers.
 * openTools passes the splash and opens the section, so each test starts from the same screen.
 */
package com.evtalin.gaming

import android.app.NotificationManager
import android.provider.Settings
import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

class ToolsTest : AppTest() {
    private fun openTools() {
        passSplash()
        openSection("Tools")
    }

    @Test
    fun ultraModeAfterTheRewardedAdKeepsTheScreenOnAndSilencesThenRestores() {
        val nm = activity.getSystemService(NotificationManager::class.java)!!
        // Notification policy access is granted first, since Android lets an app change the
        // interruption filter only with it.
        shadowOf(nm).setNotificationPolicyAccessGranted(true)
        openTools()
        click("Activar Ultra Mode")
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        until { state.ultraActive }
        val window = activity.window.attributes
        // Ultra Mode keeps the screen on, sets full brightness and switches to priority-only
        // interruptions.
        assertTrue(window.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertEquals(1f, window.screenBrightness)
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, nm.currentInterruptionFilter)
        dismissNotice()
        click("Desactivar Ultra Mode")
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON == 0)
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm.currentInterruptionFilter)
        dismissNotice()
        click("Abrir ajustes de acceso")
        // The settings screen is started through the application, so the application's shadow
        // holds the intent.
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(activity.application).nextStartedActivity.action)
    }

    @Test
    fun analyticsSamplesArePersistedChartedAndCleared() {
        openTools()
        val before = state.analytics.size
        click("Actualizar")
        until { state.analytics.size == before + 1 }
        // A new AnalyticsStore sees the same count, so the sample was persisted.
        assertEquals(before + 1, com.evtalin.gaming.data.AnalyticsStore(activity).samples.value.size)
        compose.onNodeWithText("RAM usada (%)").assertExists()
        click("Borrar")
        until { state.analytics.isEmpty() }
        compose.onNodeWithText("Aun no hay muestras. Pulsa 'Actualizar' para registrar tu primera lectura real del dispositivo y empezar a construir el historial.").assertExists()
    }

    @Test
    fun gfxGuideShowsTheSpecsAndTheTiersRecommendation() {
        openTools()
        // Capabilities arrive asynchronously, so the guide is checked only once they exist.
        until { state.capabilities != null }
        val caps = state.capabilities!!
        // The guide lies below the fold, so nodes are scrolled into view before they are checked.
        compose.onNodeWithText(caps.soc).performScrollTo()
        compose.onNodeWithText("FPS objetivo").performScrollTo()
        compose.onNodeWithText("${caps.recommendedFps}").assertExists()
        compose.onNodeWithText(caps.recommendedGraphics).assertExists()
    }

    @Test
    fun reactionAndAimTraining() {
        openTools()
        click("Toca para empezar")
        // Tapping while it still says wait counts as too early.
        click("Espera...")
        compose.onNodeWithText("Te adelantaste. Toca para reintentar").assertExists()
        click("Te adelantaste. Toca para reintentar")
        // The clock is moved 4.1 s before the TOCA YA prompt is tapped.
        compose.mainClock.advanceTimeBy(4_100)
        click("TOCA YA")
        compose.onNodeWithText("Sin resultado todavia").assertDoesNotExist()
        assertTrue(compose.onAllNodes(SemanticsMatcher("result") { n ->
            n.config.getOrElseNullable(androidx.compose.ui.semantics.SemanticsProperties.Text) { null }
                ?.any { it.text.matches(Regex("Reaccion: \\d+ ms")) } == true
        }).fetchSemanticsNodes().isNotEmpty())

        // The aim target is found as a clickable, square, non-empty node without text.
        val target = SemanticsMatcher("aim target") { n ->
            SemanticsActions.OnClick in n.config && n.size.width == n.size.height && n.size.width > 0 &&
                n.config.getOrElseNullable(androidx.compose.ui.semantics.SemanticsProperties.Text) { null } == null
        }
        repeat(10) {
            compose.onNode(target).performScrollTo().performClick()
            // Settling after each hit lets the next target be placed before it is looked up.
            settle()
        }
        compose.onNodeWithText("Completado").assertExists()
        compose.onNodeWithText("Aciertos: 10 / 10").assertExists()
    }
}
