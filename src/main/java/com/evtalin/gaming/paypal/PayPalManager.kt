package com.evtalin.gaming.paypal

import android.app.Activity
import android.content.Intent
import android.net.Uri

import com.evtalin.gaming.license.BackendVerifier
import com.evtalin.gaming.license.LicenseManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * Flujo PayPal: el cliente no habla con PayPal directamente, todo pasa por el backend:
 *
 *   1. El backend crea la orden y devuelve la URL de aprobación, que se abre en el navegador.
 *   2. PayPal vuelve a la app por el deep link evtalin://... y se procesa en handleReturn.
 *   3. La licencia se activa con los datos verificados por el backend.
 */
class PayPalManager(private val license: LicenseManager) {

    private val verifier = BackendVerifier()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val _events = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val events: SharedFlow<String> = _events.asSharedFlow()

    /** true si el backend está configurado de verdad (URL https real). */
    fun isConfigured(): Boolean =
        "https://license.example".startsWith("https://") &&
        !"https://license.example".contains("example.invalid")

    /** Paso 1: el backend crea la orden en PayPal y recibe la URL de aprobación. */
    fun start(activity: Activity) {
        if (!isConfigured()) {
            license.setError("Falta configurar el servidor de pagos PayPal")
            return
        }
        license.setVerifying()
        scope.launch {
            verifier.createPayPalOrder().fold(
                onSuccess = { url ->
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        activity.startActivity(intent)
                    } catch (e: Exception) {
                        license.setError("No se pudo abrir PayPal: ${e.message ?: "error"}")
                    }
                },
                onFailure = { license.setError("No se pudo iniciar el pago con PayPal") }
            )
        }
    }

    /**
     * Paso 2: procesa el deep link de vuelta de PayPal
     * (evtalin://...?token=&purchaseToken=, o con canceled / error).
     * Se entrega aquí la Uri desde Activity.onCreate/onNewIntent.
     */
    fun handleReturn(data: Uri?) {
        if (data == null || data.scheme != DEEP_LINK_SCHEME) return
        if (data.getQueryParameter("canceled") != null) {
            license.setCancelled(); return
        }
        if (data.getQueryParameter("error") != null) {
            license.setError(data.getQueryParameter("error") ?: "No se pudo confirmar el pago")
            return
        }
        val orderId = data.getQueryParameter("token")
        val token = data.getQueryParameter("purchaseToken")
        if (orderId.isNullOrBlank() || token.isNullOrBlank()) {
            license.setError("La respuesta de PayPal no incluyó la licencia"); return
        }
        scope.launch { license.activateVerified(token, orderId) }
    }

    /** Restaura la licencia a partir del ID de transacción de PayPal. */
    fun restore(captureId: String) {
        if (!isConfigured()) { license.setError("Falta configurar el servidor de pagos PayPal"); return }
        if (captureId.isBlank()) { license.setFree("Introduce el ID de la transacción de PayPal"); return }
        license.setVerifying()
        scope.launch {
            verifier.restorePayPal(captureId.trim()).fold(
                onSuccess = { token -> license.activateVerified(captureId.trim(), token) },
                onFailure = { license.setError("No se pudo verificar esa transacción con PayPal") },
            )
        }
    }

    fun close() = scope.cancel()

    private companion object {
        const val DEEP_LINK_SCHEME = "evtalin"
    }
}
