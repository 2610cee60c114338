/*
 * Delegates to consumePendingBootRestore, returning its GfxApplyResult or null.
 */
package com.evtalin.gaming.ui

import com.evtalin.gaming.data.GfxApplyResult

internal suspend fun MainViewModel.restoredGfx(): GfxApplyResult? =
    c.gfx.consumePendingBootRestore()
