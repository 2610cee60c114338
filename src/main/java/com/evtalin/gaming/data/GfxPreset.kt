package com.evtalin.gaming.data

/** A named graphics preset. */
data class GfxPreset(
    val key: String,
    val label: String,
    val subtitle: String,
    val config: GfxConfig
)
