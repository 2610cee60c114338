/*
 * Lists the license states: free, active PRO, and purchase or verification outcomes.
 */
package com.evtalin.core.model

enum class LicenseState {
    FREE,
    PRO_ACTIVE,
    VERIFYING,
    PURCHASE_PENDING,
    PURCHASE_CANCELLED,
    VERIFICATION_ERROR
}
