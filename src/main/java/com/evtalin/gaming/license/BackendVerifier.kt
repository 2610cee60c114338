/*
 * Exchanges purchase proofs for a license token or a PayPal approval URL by calling an HTTP
 * backend off the main thread. Each public suspend function switches to the IO dispatcher, builds
 * a path under the base URL and hands it to requestJson. requestJson sends an optional JSON body,
 * reads the JSON reply and pulls one string field out with the given lambda. Network errors and
 * non-2xx status codes come back as a failed Result rather than a thrown exception. The base URL
 * is read from a system property on each call, with the built-in default as fallback.
 */
package com.evtalin.gaming.license

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Comunica con el servidor backend para intercambiar los purchaseToken de Google Play
 * (o una captura de PayPal) por un licenseToken.
 */
class BackendVerifier {

    companion object {
        const val BACKEND_URL = "https://license.backend.example"

        /** Setting that points the verifier at another server, e.g. a local stand-in. */
        const val BACKEND_URL_PROPERTY = "evtalin.backend.url"
    }

    suspend fun verify(purchaseToken: String, integrityToken: String): Result<String> =
        withContext(Dispatchers.IO) {
            val body = JSONObject()
                .put("packageName", "com.evtalin.gaming".removeSuffix(".debug"))
                .put("productId", "evtalin_pro")
                .put("purchaseToken", purchaseToken)
                .put("integrityToken", integrityToken)
                .toString()

            // optString yields an empty string when licenseToken is absent, and requestJson turns
            // a blank value into a failure.
            requestJson("${baseUrl()}/verify", "POST", body) { response -> response.optString("licenseToken") }
        }

    suspend fun createPayPalOrder(): Result<String> =
        withContext(Dispatchers.IO) {
            requestJson("${baseUrl()}/paypal/create", "POST", payPalBody()) { response -> response.optString("approvalUrl") }
        }

    suspend fun restorePayPal(captureId: String): Result<String> =
        withContext(Dispatchers.IO) {
            // Encoding keeps characters such as & or spaces in the capture ID from breaking the
            // query string.
            val encodedId = URLEncoder.encode(captureId, Charsets.UTF_8.name())
            // The body is null here, so requestJson sets no Content-Type and writes nothing.
            requestJson("${baseUrl()}/restore?captureId=$encodedId", "GET", null) { response -> response.optString("licenseToken") }
        }

    // Base URL without any trailing slash
    private fun baseUrl(): String = System.getProperty(BACKEND_URL_PROPERTY, BACKEND_URL).trimEnd('/')

    private fun payPalBody(): String =
        JSONObject()
            .put("packageName", "com.evtalin.gaming".removeSuffix(".debug"))
            .put("productId", "evtalin_pro")
            .toString()

    private fun requestJson(
        url: String,
        method: String,
        body: String?,
        extract: (JSONObject) -> String
    ): Result<String> {
            var conn: HttpURLConnection? = null
            try {
                conn = URL(url).openConnection() as HttpURLConnection
                conn.requestMethod = method
                // Both timeouts are in milliseconds: 15 s to connect and 20 s to read.
                conn.connectTimeout = 15_000
                conn.readTimeout = 20_000

                if (body != null) {
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.doOutput = true
                    OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body) }
                }

                val code = conn.responseCode
                // Any status outside 2xx, such as 404, fails with the message "HTTP 404" before
                // the body is read.
                if (code !in 200..299) {
                    return Result.failure(Exception("HTTP ${conn.responseCode}"))
                }

                val text = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8))
                    .use { it.readText() }
                val json = JSONObject(text)
                val licenseToken = extract(json)
                return if (licenseToken.isNotBlank()) {
                    Result.success(licenseToken)
                } else {
                    Result.failure(Exception("Respuesta incompleta del servidor"))
                }
            } catch (e: Exception) {
                // Connection errors and malformed JSON from the JSONObject constructor end up here
                // as a failure instead of propagating.
                return Result.failure(e)
            } finally {
                // This runs on every return path, including the early HTTP failure.
                conn?.disconnect()
            }
    }
}
