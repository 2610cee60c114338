package com.evtalin.gaming.data

/** Un consejo: título, detalle y gravedad. */
data class CoachTip(
    val title: String,
    val detail: String,
    val severity: Severity
) {
    /**
     * These are declared from best to worst, so the ordinal rises with severity.
     */
    enum class Severity { GOOD, WARN, BAD }
}
