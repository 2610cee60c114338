/*
 * Records one play session of an app between a start and an end timestamp.
 */
package com.evtalin.core.model

data class GameSession(
    val id: Long,
    val packageName: String,
    val label: String,
    val startedAt: Long,
    val endedAt: Long
) {
    /**
     * Truncates to whole minutes, so 90,000 ms gives 1, and an end before the start gives 0.
     */
    val durationMinutes: Long get() = ((endedAt - startedAt) / 60_000L).coerceAtLeast(0L)
}
