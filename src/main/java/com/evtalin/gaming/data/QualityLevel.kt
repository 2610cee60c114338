/*
 * Display levels for graphics quality, each with a Spanish text label.
 */
package com.evtalin.gaming.data

enum class QualityLevel(val label: String) {
    BAJA("Baja"),
    MEDIA("Media"),
    ALTA("Alta"),
    ULTRA("Ultra")
}
