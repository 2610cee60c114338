/*
 * Timed-connect summary for one target; error and zeros mean none succeeded.
 */
package com.evtalin.gaming.data

data class PingResult(
    val host: String,
    val samples: Int,
    val minMs: Long,
    val avgMs: Long,
    val maxMs: Long,
    val lost: Int,
    val jitterMs: Long = 0,
    val error: String? = null
)
