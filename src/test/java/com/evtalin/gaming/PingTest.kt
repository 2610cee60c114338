/*
 * Tests the Ping Booster screen against loopback targets. A local server socket that accepts and
 * closes connections yields measured times, while the default target set by AppTest gives no
 * answer. The tunnel test watches three ads in a row, then expects the failure message, a reset ad
 * counter and an enabled button.
 */
package com.evtalin.gaming

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onNodeWithText
import com.evtalin.gaming.data.PingBooster
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

class PingTest : AppTest() {
    private fun openPing() {
        passSplash()
        click("Ping Booster")
        watchAd()
    }

    @Test
    fun measureRouteShowsTheTimesOfAReachableTarget() {
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        // A daemon thread accepts each connection and closes it at once. runCatching swallows the
        // failure that accept throws after the socket closes.
        thread(isDaemon = true) { while (!server.isClosed) runCatching { server.accept().close() } }
        // The property is set after the AppTest rule has set the default and before the screen
        // opens, so this port is used.
        System.setProperty(PingBooster.TARGET_PROPERTY, "127.0.0.1:${server.localPort}")
        openPing()
        click("Medir ruta")
        until { state.pingResult != null }
        server.close()
        val result = state.pingResult!!
        assertNull(result.error)
        assertEquals(0, result.lost)
        assertEquals("Cloudflare", result.host)
        compose.onNodeWithText("Jitter: ${result.jitterMs} ms  ·  perdidos: 0").assertExists()
        compose.onNodeWithText("Antes: — ms   →   Después: ${result.avgMs} ms").assertExists()
    }

    @Test
    fun measureRouteOfAnUnreachableTargetSaysNoAnswer() {
        openPing()
        click("Medir ruta")
        until { state.pingResult != null }
        assertEquals("Sin respuesta", state.pingResult!!.error)
        // All 6 probes are counted as lost against the default target.
        assertEquals(6, state.pingResult!!.lost)
    }

    @Test
    fun tunnelAfterThreeAdsEndsWithItsWarpMessageAndIsUsableAgain() {
        openPing()
        click("Activar túnel")
        repeat(3) { watchAd() }
        until { notices.contains("No se pudo medir ningún servidor WARP. No se activó el boost.") }
        until { !state.pingBusy }
        // After the failure, the ad counter is back at 0 and at least one tunnel node is listed.
        assertEquals(0, state.pingAdTarget)
        assertTrue(state.vpnNodeCount > 0)
        compose.onNodeWithText("Activar túnel").assertIsEnabled()
    }
}
