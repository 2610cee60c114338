package com.evtalin.gaming.data

/** Modo de antialiasing opcional. */
enum class AaMode(val label: String) {
    /**
     * The label holds the user-facing text, kept separate from the constant name.
     */
    DESACTIVADO("Desactivado"),
    MSAA_2X("MSAA 2x"),
    MSAA_4X("MSAA 4x")
}
