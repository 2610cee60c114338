/*
 * Pairs an app's package name with the label shown for it.
 */
package com.evtalin.core.model

data class GameApp(
    val packageName: String,
    val label: String
)
