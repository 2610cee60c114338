/*
 * Verifies signed three-part tokens and returns their claims, or null on any failure. The
 * signature must check out as SHA256withRSA over the first two parts, using an RSA key parsed from
 * the PEM text passed to the constructor. Only then is the payload decoded and its expiry checked.
 * Callers never see exceptions.
 */
package com.evtalin.gaming.license

import android.util.Base64
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.json.JSONObject

class JwtVerifier(private val publicKeyPem: String) {
    fun verify(token: String): LicenseClaims? {
        // With no key text configured, every token is rejected.
        if (publicKeyPem.isBlank()) return null
        return try {
            val parts = token.split(".")
            if (parts.size != 3) return null
            // The signature covers the header and payload exactly as received, still
            // base64url-encoded.
            val signed = "${parts[0]}.${parts[1]}".toByteArray(Charsets.UTF_8)
            val signature = decodeUrl(parts[2])
            val key = publicKey() ?: return null
            val verifier = Signature.getInstance("SHA256withRSA")
            verifier.initVerify(key)
            verifier.update(signed)
            if (!verifier.verify(signature)) return null
            val payload = JSONObject(String(decodeUrl(parts[1]), Charsets.UTF_8))
            val exp = payload.getLong("exp")
            // exp is in seconds, so 1700000000 becomes 1700000000000 ms; a token expiring this
            // very millisecond already counts as expired.
            if (exp * 1000L <= System.currentTimeMillis()) return null
            // optString turns a missing purchaseToken or productId into an empty string.
            LicenseClaims(payload.optString("purchaseToken"), payload.optString("productId"), exp)
        } catch (_: Exception) {
            null
        }
    }

    private fun publicKey(): PublicKey? {
        // The PEM armor and whitespace are stripped, leaving the base64 of an X.509-encoded public
        // key.
        val clean = publicKeyPem
            .replace("-----BEGIN PUBLIC KEY-----", "")
            .replace("-----END PUBLIC KEY-----", "")
            .replace(Regex("\\s"), "")
        if (clean.isBlank()) return null
        val bytes = Base64.decode(clean, Base64.DEFAULT)
        return KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(bytes))
    }

    /**
     * Decodes URL-safe base64 without padding.
     */
    private fun decodeUrl(value: String): ByteArray = Base64.decode(value, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}
