/*
 * Composition local Boolean read by composables below a provider; it is false when no provider
 * sets it.
 */
package com.evtalin.gaming.ui.booster

import androidx.compose.runtime.staticCompositionLocalOf

internal val LocalAdsEnabled = staticCompositionLocalOf { false }
