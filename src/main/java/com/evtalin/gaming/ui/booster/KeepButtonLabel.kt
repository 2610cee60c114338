/*
 * Draws the one-line label for the keep button, with text picked by tr from Spanish or English and
 * coloured textPrimary.
 */
package com.evtalin.gaming.ui.booster

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.evtalin.gaming.ui.textPrimary
import com.evtalin.gaming.ui.tr

internal class KeepButtonLabel(private val lang: String) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(tr(lang, "Mantener", "Keep"), color = textPrimary, maxLines = 1)
    }
}
