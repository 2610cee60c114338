/*
 * Checks the splash, the Inicio screen and that each bottom section opens without running a
 * Shizuku command.
 */
package com.evtalin.gaming

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun splashThenInicioWithBarAndLicenceChip() {
        // With the clock held, the splash text must show 100 ms in.
        compose.mainClock.autoAdvance = false
        compose.mainClock.advanceTimeBy(100)
        compose.onNodeWithText("GAME BOOSTER  •  PRO").assertIsDisplayed()
        compose.mainClock.autoAdvance = true
        passSplash()
        compose.onNodeWithText("IR A PRO").assertIsDisplayed()
        compose.onNodeWithText("Boost").assertExists()
        openSection("Juegos")
        compose.onNodeWithText("My Games").assertExists()
        openSection("GFX")
        compose.onNodeWithText("Perfiles").assertExists()
        openSection("Tools")
        compose.onNodeWithText("Activar Ultra Mode").assertExists()
        openSection("Ajustes")
        compose.onNodeWithText("Anuncios intersticiales").assertExists()
        assertTrue(shizuku.commands.isEmpty())
        val model = vm
        // Recreating the activity, as a configuration change does, must keep the same view model
        // instance.
        compose.activityRule.scenario.recreate()
        assertSame(model, vm)
    }
}
