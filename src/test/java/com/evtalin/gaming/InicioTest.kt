/*
 * Covers the Inicio screen: the device card, the game picker, applying a resolution through
 * Shizuku and its confirmation, the Boost cache cleanup, the ad card and the two ways to PRO.
 * applyWithShizuku is the shared setup for the display tests. It authorises, picks Racer, taps the
 * button and watches its ad, then returns once the confirmation dialog is active. Each test then
 * chooses to recover, keep or let the countdown run out, and checks the commands and global
 * settings the ShizukuHost recorded.
 */
package com.evtalin.gaming

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import com.evtalin.core.model.LicenseState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

class InicioTest : AppTest() {
    override val games = listOf("com.example.racer" to "Racer", "com.example.chess" to "Chess")

    /** Racer picked, Shizuku authorised, [button] tapped and its ad watched: the 15 s dialog is up. */
    private fun applyWithShizuku(button: String) {
        passSplash()
        grantShizuku()
        pickRacer()
        click(button)
        watchAd()
        until { state.displayConfirmActive }
    }

    private fun pickRacer() {
        click("Agregar juego")
        click("Racer")
        until { state.selectedGames == setOf("com.example.racer") }
    }

    @Test
    fun deviceCardShowsModelTierAndBattery() {
        passSplash()
        until { state.capabilities != null && state.device != null }
        val caps = state.capabilities!!
        // The expected texts are built from the state's own values, so they check formatting and
        // not particular numbers. The refresh rate is cut to an integer.
        compose.onNodeWithText("${caps.model}  ·  ${caps.tier}").assertIsDisplayed()
        compose.onNodeWithText("${state.device!!.batteryPercent}%").assertIsDisplayed()
        compose.onNodeWithText("${caps.refreshRate.toInt()} Hz").assertIsDisplayed()
    }

    @Test
    fun pickerListsFiltersSelectsAddsAndRemovesGames() {
        passSplash()
        click("Agregar juego")
        compose.onNodeWithText("Buscar instalados...").performTextInput("che")
        settle()
        compose.onNodeWithText("Racer").assertIsNotDisplayed()
        click("Chess")
        // The selection is persisted asynchronously, so the test waits on the settings store
        // before asserting on the screen.
        until { runBlocking { c.settings.selectedGames.first() } == setOf("com.example.chess") }
        compose.onNodeWithText("Chess").assertIsDisplayed()
        assertEquals(listOf(iconOf("Chess")), shownIcons())

        click("Cambiar")
        // The package entered is not installed. The picker stays open, as the Agregar juegos title
        // shows.
        compose.onNodeWithText("com.tucompania.juego").performTextInput("com.example.missing")
        click("Añadir por package")
        compose.onNodeWithText("Agregar juegos").assertExists()
        click("Cerrar")

        click("Cambiar")
        click("Racer")
        // The first ✕ removes Chess and leaves Racer, as the wait below confirms.
        click("✕")
        until { state.selectedGames == setOf("com.example.racer") }
        assertEquals(listOf(iconOf("Racer")), shownIcons())
        click("✕")
        until { state.selectedGames.isEmpty() }
        compose.onNodeWithText("Ninguno · toca + para elegir").assertIsDisplayed()
    }

    @Test
    fun applyResolutionRunsThroughShizukuAndRecoverRestores() {
        applyWithShizuku("Aplicar resolución")
        // The command carries the config's animation scale, and for this config the host then
        // holds 0.5 in the global settings.
        assertTrue(shizuku.commands.contains("settings put global window_animation_scale ${state.gfxConfig.animationScale}"))
        assertEquals("0.5", shizuku.globalSettings["window_animation_scale"])
        click("RECUPERAR ANTES")
        // Recovering issues both resets and puts the animation scale back to 1.0.
        until { shizuku.commands.contains("wm density reset") }
        assertTrue(shizuku.commands.contains("wm size reset"))
        assertEquals("1.0", shizuku.globalSettings["window_animation_scale"])
        assertFalse(state.displayConfirmActive)
    }

    @Test
    fun countdownReachingZeroRestoresTheDisplay() {
        applyWithShizuku("Aplicar resolución")
        // Advances the main looper by 16 s, one second past the countdown, so the timeout path
        // runs without any tap.
        ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS)
        until { notices.contains("No confirmaste a tiempo: resolución y DPI originales restaurados.") }
        assertTrue(shizuku.commands.contains("wm size reset"))
    }

    @Test
    fun applyAndOpenKeepsTheDisplayStartsASessionAndLaunchesTheGame() {
        applyWithShizuku("Aplicar y abrir juego")
        click("CONSERVAR")
        // Keeping starts the session and launches the game in the background, so the test waits
        // for the session first.
        until { runBlocking { c.sessions.activeSession.first() } != null }
        assertEquals("com.example.racer", runBlocking { c.sessions.activeSession.first() }!!.packageName)
        assertEquals("com.example.racer", shadowOf(c.appContext as android.app.Application).nextStartedActivity.`package`)
        // Keeping must leave the size unchanged, so no reset command may appear.
        assertFalse(shizuku.commands.contains("wm size reset"))
        assertTrue(notices.contains("Resolución y DPI conservados."))
    }

    @Test
    fun boostClearsOwnCacheAndReportsIt() {
        passSplash()
        // 4096 bytes are written to the app's own cache, and the summary must report them as 4 KB.
        val junk = File(activity.cacheDir, "junk.bin").apply { writeBytes(ByteArray(4096)) }
        click("Boost")
        watchAd()
        until { notices.contains("Boost completado") }
        assertFalse(junk.exists())
        assertTrue(state.boostSummary!!.startsWith("Cache liberada: 4 KB"))
        // The score is checked only to lie in the range 0..100.
        assertTrue(state.healthScore in 0..100)
    }

    @Test
    fun adCardThanksTheUser() {
        passSplash()
        click("Banner AdMob")
        watchAd()
        assertTrue(notices.contains("¡Gracias por apoyar EVTALIN!"))
    }

    @Test
    fun proCardAndLicenceChipOpenPro() {
        passSplash()
        assertEquals(LicenseState.FREE, state.license.state)
        click("Desbloquear")
        watchAd()
        compose.onNodeWithText("Comprar PRO con PayPal").assertExists()
        // openSection also watches the section-change ad before IR A PRO opens an ad of its own.
        openSection("Inicio")
        click("IR A PRO")
        watchAd()
        compose.onNodeWithText("Comprar PRO con PayPal").assertExists()
    }
}
