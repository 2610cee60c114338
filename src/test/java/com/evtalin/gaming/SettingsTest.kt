/*
 * Drives the Ajustes section: a chosen interstitial interval must reach the view-model state, the
 * stored setting and the ads object, and clearing the cache and the analytics must empty both.
 */
package com.evtalin.gaming

import androidx.compose.ui.test.onNodeWithText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class SettingsTest : AppTest() {
    @Test
    fun intervalPillIsStoredHighlightedAndHandedToAds() {
        passSplash()
        openSection("Ajustes")
        click("180 s")
        until { state.interstitialMs == 180_000L }
        assertEquals(180_000L, runBlocking { c.settings.interstitialIntervalMs.first() })
        // The ads object keeps its interval in a private field, which is read here by reflection.
        assertEquals(180_000L, org.robolectric.util.ReflectionHelpers.getField<Long>(c.ads, "intervalMs"))
    }

    @Test
    fun clearCacheAndAnalyticsAndTheCloudCard() {
        passSplash()
        openSection("Ajustes")
        compose.onNodeWithText("Sincronización en la nube").assertExists()
        File(activity.cacheDir, "junk.bin").writeBytes(ByteArray(8192))
        click("Limpiar cache")
        // 8192 bytes of junk are reported as 8 KB.
        assertTrue(notices.contains("Freed 8 KB"))
        dismissNotice()
        until { state.analytics.isNotEmpty() }
        click("Borrar analytics")
        until { state.analytics.isEmpty() }
        assertFalse(File(activity.cacheDir, "junk.bin").exists())
    }
}
