package com.evtalin.gaming.ui

/** Frees EVTALIN's own caches and returns the freed amount in KB. */
private fun MainViewModel.freedKb(): Long {
    val freedBytes = c.metrics.clearOwnCaches()
    // Integer division truncates, so 1536 bytes report as 1 KB and anything under 1024 reports as
    // 0.
    return freedBytes / 1024
}
