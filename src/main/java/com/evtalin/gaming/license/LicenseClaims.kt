/*
 * Holds a verified token's claims; expiresAt stays in epoch seconds.
 */
package com.evtalin.gaming.license

data class LicenseClaims(
    val purchaseToken: String,
    val productId: String,
    val expiresAt: Long,
)
