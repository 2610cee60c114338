/*
 * Keeps the licence status as an observable snapshot. initialize restores the stored purchase and
 * licence tokens and re-verifies them. activateVerified checks a new pair and saves it only when
 * it is valid. The set methods let purchase-flow code push intermediate states. isPro reads the
 * latest snapshot.
 */
package com.evtalin.gaming.license

import android.content.Context
import com.evtalin.core.model.LicenseSnapshot
import com.evtalin.core.model.LicenseState
import com.evtalin.gaming.data.LicenseDataStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class LicenseManager(
    context: Context,
    private val store: LicenseDataStore,
    private val jwtVerifier: JwtVerifier,
) {
    /**
     * Holds the default LicenseSnapshot until initialize or a setter replaces it.
     */
    private val _state = MutableStateFlow(LicenseSnapshot())
    val state: StateFlow<LicenseSnapshot> = _state.asStateFlow()

    val isPro: Boolean
        get() = _state.value.state == LicenseState.PRO_ACTIVE

    suspend fun initialize(): Boolean {
        // The stored purchase token and licence token may each be null.
        val (purchaseToken, licenseToken) = store.load()
        val verified = licenseToken?.let { jwtVerifier.verify(it) }
        // Pro requires a verified token for "evtalin_pro" whose purchaseToken equals the stored
        // one. A null stored token never matches.
        val valid = verified != null && verified.productId == "evtalin_pro" && verified.purchaseToken == purchaseToken
        // A failed check falls back to FREE rather than an error, and leaves the stored tokens
        // untouched.
        _state.value = if (valid) LicenseSnapshot(LicenseState.PRO_ACTIVE, null) else LicenseSnapshot(LicenseState.FREE, null)
        return valid
    }

    /**
     * A stored id that is null or only whitespace counts as no purchase.
     */
    suspend fun hasCachedPurchase(): Boolean = cachedPurchaseId()?.isNotBlank() == true

    suspend fun cachedPurchaseId(): String? = store.load().first?.takeIf { it.isNotBlank() }

    suspend fun activateVerified(purchaseToken: String, licenseToken: String): Boolean {
        val verified = jwtVerifier.verify(licenseToken)
        // These are the same three conditions initialize applies to stored tokens.
        if (verified == null || verified.productId != "evtalin_pro" || verified.purchaseToken != purchaseToken) {
            _state.value = LicenseSnapshot(LicenseState.VERIFICATION_ERROR, "Licencia inválida")
            return false
        } else {
            // The pair is saved before Pro is shown, so a later initialize re-verifies the same
            // tokens.
            store.save(purchaseToken, licenseToken)
            _state.value = LicenseSnapshot(LicenseState.PRO_ACTIVE, null)
            return true
        }
    }

    /**
     * Each setter replaces the whole snapshot; only setFree and setError carry a message.
     */
    fun setPending() { _state.value = LicenseSnapshot(LicenseState.PURCHASE_PENDING, null) }
    fun setCancelled() { _state.value = LicenseSnapshot(LicenseState.PURCHASE_CANCELLED, null) }
    fun setFree(message: String? = null) { _state.value = LicenseSnapshot(LicenseState.FREE, message) }
    fun setError(message: String) { _state.value = LicenseSnapshot(LicenseState.VERIFICATION_ERROR, message) }
    fun setVerifying() { _state.value = LicenseSnapshot(LicenseState.VERIFYING, null) }
}
