package com.evtalin.gaming.data

/**
 * Constants run from lowest to highest detail; GfxConfig stores the ordinal, so ALTA stays at 2.
 */
enum class TextureLevel(val label: String) {
    BAJA("Baja"),
    MEDIA("Media"),
    ALTA("Alta")
}
