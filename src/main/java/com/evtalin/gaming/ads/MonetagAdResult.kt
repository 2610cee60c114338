/*
 * Holds whether an ad was watched, plus an optional error message.
 */
package com.evtalin.gaming.ads

data class MonetagAdResult(
    val watched: Boolean,
    val error: String? = null
)
