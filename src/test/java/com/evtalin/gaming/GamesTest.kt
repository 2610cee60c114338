/*
 * Drives the Juegos section with two installed games. A search narrows the list to Racer, and then
 * the row's three buttons are tapped in order: star, settings and play. Each step is checked
 * outside the UI: the favourite in the settings store, the app-details intent, and for play an
 * active session plus a launch intent for Racer after its ad.
 */
package com.evtalin.gaming

import android.app.Application
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class GamesTest : AppTest() {
    /**
     * Two games are installed so that the search for "rac" has one game to hide.
     */
    override val games = listOf("com.example.racer" to "Racer", "com.example.chess" to "Chess")

    /** The star, ⚙ and ▶ buttons of the one row the search leaves. */
    private fun rowButton(index: Int) =
        compose.onAllNodes(hasClickAction() and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))[index]
            .performScrollTo()

    @Test
    fun listSearchFavouritesDetailsAndPlay() {
        passSplash()
        openSection("Juegos")
        compose.onNodeWithText("Buscar juego...").performTextInput("rac")
        settle()
        compose.onNodeWithText("Chess").assertIsNotDisplayed()
        compose.onNodeWithText("Racer").assertIsDisplayed()
        // Only Racer's icon colour remains among the image views, which shows that the filter
        // removes whole rows and not just text.
        assertEquals(listOf(iconOf("Racer")), shownIcons())

        rowButton(0).performClick()
        // Favourites are written asynchronously, so the test waits on the store instead of reading
        // it once.
        until { runBlocking { c.settings.favorites.first() } == setOf("com.example.racer") }
        click("Favoritos (1)")

        rowButton(1).performClick()
        val app = c.appContext as Application
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)

        // Play opens an ad first, and the session and the launch follow only after watchAd.
        rowButton(2).performClick()
        settle()
        watchAd()
        until { runBlocking { c.sessions.activeSession.first() }?.packageName == "com.example.racer" }
        assertEquals("com.example.racer", shadowOf(app).nextStartedActivity.`package`)
    }
}
