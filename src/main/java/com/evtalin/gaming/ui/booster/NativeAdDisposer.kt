/*
 * Cleanup result for a DisposableEffect: destroys the native ad when the effect leaves composition
 * and swallows any exception that destroy throws.
 */
package com.evtalin.gaming.ui.booster

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.google.android.gms.ads.nativead.NativeAd

class NativeAdDisposer(private val scope: DisposableEffectScope, private val ad: NativeAd) : DisposableEffectResult {
    override fun dispose() { runCatching { ad.destroy() } }
}
