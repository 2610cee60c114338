/*
 * Checks the limits and failure paths of the app's jobs through AppTest's hosted activity and view
 * model. Most tests pass the splash, act, then read state, the last notice or the recorded Shizuku
 * commands. Ad flows are answered one activity at a time through MonetagAdEvents.onFinished.
 */
package com.evtalin.gaming

import android.content.Intent
import android.util.Base64
import android.view.Display
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.evtalin.core.model.LicenseState
import com.evtalin.gaming.ads.MonetagAdActivity
import com.evtalin.gaming.ads.MonetagAdEvents
import com.evtalin.gaming.data.GfxConfig
import com.evtalin.gaming.data.ResolutionMode
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowDisplayManager.ModeBuilder.modeBuilder
import org.robolectric.util.ReflectionHelpers
import java.security.KeyPairGenerator
import java.security.Signature

/** The rules and error paths the jobs rest on. */
class RulesTest : AppTest() {
    /**
     * nextStartedActivity removes what it returns, so each call gives the next ad launched, or
     * null when none is left.
     */
    private fun nextAd() = shadowOf(activity).nextStartedActivity

    @Test
    fun adGateRetriesAnUnfinishedAdTwiceThenGivesItsReasonAndRefusesASecondGate() {
        passSplash()
        vm.showAd(activity)
        // The second gate is asked for while the first ad is still open, so it is refused with a
        // notice.
        vm.runBoost(activity)
        assertTrue(notices.last().startsWith("Hay otro anuncio en curso."))
        // The first launch and two retries make three ad activities, and each is answered as not
        // completed.
        repeat(3) {
            assertEquals(MonetagAdActivity::class.java.name, nextAd()!!.component!!.className)
            MonetagAdEvents.onFinished!!.invoke(false)
        }
        settle()
        // After the third unfinished ad nothing more is launched, the notice gives the reason and
        // the boost is not running.
        assertNull(nextAd())
        assertEquals("El anuncio no se completó.", notices.last())
        assertFalse(state.boostRunning)
    }

    @Test
    fun adActivityClosesOnlyAfterItsCountdownAndEarlyExitIsNotWatchedButRotationIsNoExit() {
        passSplash()
        val results = mutableListOf<Boolean>()
        // A three-second minimum and a blank page, so the countdown is the only thing that gates
        // closing.
        val intent = Intent(activity, MonetagAdActivity::class.java)
            .putExtra("monetag_ad_url", "about:blank").putExtra("monetag_min_seconds", 3)
        MonetagAdEvents.onFinished = { results += it }
        val ad = Robolectric.buildActivity(MonetagAdActivity::class.java, intent).setup()
        // While seconds remain, the close button is disabled and back is ignored.
        compose.onNodeWithText("Cerrar en 3 s").assertIsNotEnabled()
        ad.get().onBackPressedDispatcher.onBackPressed()
        assertFalse(ad.get().isFinishing)
        compose.mainClock.advanceTimeBy(3_100)
        compose.onNodeWithText("Cerrar").assertIsEnabled().performClick()
        assertTrue(ad.get().isFinishing)
        ad.pause().stop().destroy()
        assertEquals(listOf(true), results)

        val early = Robolectric.buildActivity(MonetagAdActivity::class.java, intent).setup()
        // Recreating, as on rotation, reports nothing; destroying the second activity before its
        // countdown ends reports false.
        early.recreate()
        assertEquals(listOf(true), results)
        early.pause().stop().destroy()
        assertEquals(listOf(true, false), results)
    }

    @Test
    fun tunnelAdChainThatFailsLeavesItsStateAndSaysWhy() {
        passSplash()
        click("Ping Booster")
        watchAd()
        click("Activar túnel")
        // The tunnel asks for a chain of three ads; all three fail here.
        assertEquals(3, state.pingAdTarget)
        repeat(3) { nextAd(); MonetagAdEvents.onFinished!!.invoke(false) }
        settle()
        // The failed chain resets the target to 0 and clears the busy flag.
        assertEquals(0, state.pingAdTarget)
        assertTrue(notices.last().startsWith("No cargó ningún anuncio"))
        assertFalse(state.pingBusy)
    }

    @Test
    fun applyingWithoutAGameOrWithoutShizukuChangesNothingOnTheDevice() {
        passSplash()
        // No game has been chosen, so the apply is refused before any ad is launched.
        vm.applyGfxOnly(activity)
        assertEquals("Elige un juego en Inicio antes de aplicar la resolución.", notices.last())
        assertNull(nextAd())
        // Shizuku is not granted here, so the result asks for it and no command runs.
        val result = c.gfx.apply(activity, "com.example.racer", GfxConfig(dpi = 320), useShizuku = true)
        assertTrue(result.lines.contains("Cambios de pantalla y render: autoriza Shizuku (sin root)."))
        assertTrue(shizuku.commands.isEmpty())
    }

    @Test
    fun nativeResolutionUndoesAnEarlierSizeAndA5994HzPanelServes60() {
        passSplash()
        grantShizuku()
        // Robolectric's activity context is not marked as one with a display, as a device's is.
        val base = activity.baseContext
        ReflectionHelpers.setField(base, "mContextType", ReflectionHelpers.getStaticField<Int>(base.javaClass, "CONTEXT_TYPE_ACTIVITY"))
        val modes = listOf(59.94f, 120f).mapIndexed { i, hz -> modeBuilder(i + 1).setWidth(1080).setHeight(2400).setRefreshRate(hz).build() }
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, *modes.toTypedArray())
        // The 59.94 Hz mode is offered as 60.
        assertEquals(listOf(0, 60, 120), c.gfx.refreshOptions(activity))
        c.gfx.apply(activity, "com.example.racer", GfxConfig(resolution = ResolutionMode.P720), useShizuku = true)
        // 720p on a 1080x2400 panel scales by 720/1080, so the height becomes 2400 × 2/3 = 1600.
        assertEquals("720x1600", shizuku.overrideSize)
        // The default config removes the size override and asks for the 60 Hz panel mode.
        val native = c.gfx.apply(activity, "com.example.racer", GfxConfig(), useShizuku = true)
        assertNull(shizuku.overrideSize)
        assertTrue(native.lines.contains("Refresco del panel solicitado: 60 Hz mientras EVTALIN esté visible."))
    }

    @Test
    fun licenceStaysFreeForATokenSignedWithAnotherKey() {
        passSplash()
        // A fresh RSA pair, so the signature is valid but comes from another key.
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
        fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        val payload = JSONObject().put("purchaseToken", "P-1").put("productId", "evtalin_pro")
            .put("exp", System.currentTimeMillis() / 1000 + 3600)
        // URL-safe Base64 without padding, joined by a dot and signed the way JWT RS256 signs.
        val signed = b64("""{"alg":"RS256"}""".toByteArray()) + "." + b64(payload.toString().toByteArray())
        val sig = Signature.getInstance("SHA256withRSA").apply { initSign(keys.private); update(signed.toByteArray()) }.sign()
        assertFalse(runBlocking { c.license.activateVerified("P-1", "$signed.${b64(sig)}") })
        assertEquals(LicenseState.VERIFICATION_ERROR, state.license.state)
        // After the rejected token, initialising also returns false and leaves the licence free.
        assertFalse(runBlocking { c.license.initialize() })
        assertEquals(LicenseState.FREE, c.license.state.value.state)
    }

    @Test
    fun gfxConfigSurvivesItsStoredFormAndClampsBadValues() {
        val custom = GfxConfig(customWidth = 900, dpi = 360, animationScale = 0.75f, reflections = false)
        assertEquals(custom, GfxConfig.decode(custom.encode()))
        assertNull(GfxConfig.decode(" "))
        // Fields that are out of range or not numbers still decode: the result is the default
        // config except renderScale 50, shadows off and dpi 640.
        val clamped = GfxConfig.decode("9|x||7|2|9|9|60|10|1|1|1|1|abc|0|9999")!!
        assertEquals(GfxConfig(renderScale = 50, shadows = false, dpi = 640), clamped)
    }
}
