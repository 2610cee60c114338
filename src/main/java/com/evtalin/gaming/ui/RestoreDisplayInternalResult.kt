/*
 * Delegates to restoreDisplay on viewModel.c.gfx and returns its GfxApplyResult unchanged.
 */
package com.evtalin.gaming.ui

import com.evtalin.gaming.data.GfxApplyResult

class RestoreDisplayInternalResult(private val viewModel: MainViewModel) {
    suspend fun fetch(): GfxApplyResult = viewModel.c.gfx.restoreDisplay()
}
