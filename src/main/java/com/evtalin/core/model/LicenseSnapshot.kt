/*
 * Pairs a license state with an optional message, defaulting to FREE with no message.
 */
package com.evtalin.core.model

data class LicenseSnapshot(
    val state: LicenseState = LicenseState.FREE,
    val message: String? = null
)
