/*
 * Resolution choices, each with a display label, including native and custom.
 */
package com.evtalin.gaming.data

enum class ResolutionMode(val label: String) {
    NATIVA("Nativa"),
    P720("720p"),
    P1080("1080p"),
    P1440("1440p"),
    PERSONALIZADA("Personalizada")
}
