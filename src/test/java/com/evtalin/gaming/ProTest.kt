/*
 * Tests the PRO screen against the LicenseBackend. The backend refuses payment creation, token
 * checks and restores, and its recorded requests are asserted. Return links are delivered by
 * calling onNewIntent directly, and each link shape is checked for how it changes the licence
 * state: a web link, an app-scheme cancel, an error, or a token pair.
 */
package com.evtalin.gaming

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import com.evtalin.core.model.LicenseState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

class ProTest : AppTest() {
    private fun openPro() {
        passSplash()
        click("IR A PRO")
        watchAd()
    }

    @Test
    fun buyingAsksTheBackendWhichRefuses() {
        openPro()
        click("Comprar PRO con PayPal")
        until { state.license.state == LicenseState.VERIFICATION_ERROR }
        assertEquals("No se pudo iniciar el pago con PayPal", state.license.message)
        // single() also proves that the buy tap made exactly one backend request.
        assertTrue(backend.requests.single().startsWith("POST /paypal/create"))
        compose.onNodeWithText("Estado: Error de verificacion").assertExists()
        compose.onNodeWithText("ERROR").assertExists()
    }

    private fun returnFromPayPal(link: String) {
        // What Android does for a singleTop activity that receives the link.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        val launch = activity.intent
        // onNewIntent is protected, so it is called by reflection.
        ReflectionHelpers.callInstanceMethod<Unit>(activity, "onNewIntent", ClassParameter.from(Intent::class.java, intent))
        // ActivityScenario finds its activity by the launch intent, which onNewIntent replaced.
        activity.intent = launch
        settle()
    }

    @Test
    fun payPalReturnLinks() {
        openPro()
        returnFromPayPal("https://evtalin.example/?canceled=1")
        assertEquals(LicenseState.FREE, state.license.state)
        returnFromPayPal("evtalin://paypal?canceled=1")
        assertEquals(LicenseState.PURCHASE_CANCELLED, state.license.state)
        compose.onNodeWithText("Estado: Compra cancelada").assertExists()
        // The %20 in the error parameter is decoded, so the message has a space.
        returnFromPayPal("evtalin://paypal?error=Pago%20rechazado")
        assertEquals("Pago rechazado", state.license.message)
        returnFromPayPal("evtalin://paypal?token=ORDER-1&purchaseToken=CAPTURE-1")
        // The token pair goes to the backend, and its refusal appears as Licencia inválida with
        // VERIFICATION_ERROR.
        until { state.license.message == "Licencia inválida" }
        assertEquals(LicenseState.VERIFICATION_ERROR, state.license.state)
    }

    @Test
    fun restoreAsksForTheIdOrIsRefusedByTheBackend() {
        openPro()
        // With the ID field empty, restore only asks for the ID.
        click("Restaurar con ID")
        assertEquals("Introduce el ID de la transacción de PayPal", state.license.message)
        click("Restaurar compra guardada")
        until { state.license.message == "Introduce el ID de tu compra de PayPal para restaurar" }
        compose.onNodeWithText("ID de captura").performTextInput(" CAPTURE-9 ")
        click("Restaurar con ID")
        until { state.license.state == LicenseState.VERIFICATION_ERROR }
        assertEquals("No se pudo verificar esa transacción con PayPal", state.license.message)
        // single() shows that neither the empty attempt nor the saved-purchase restore sent a
        // request to the backend.
        assertTrue(backend.requests.single().startsWith("GET /restore?captureId=CAPTURE-9 "))
    }
}
