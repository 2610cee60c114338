/*
 * Draws the one-line label for the revert button, chosen by tr from Spanish or English; unlike the
 * keep label, it sets no text colour.
 */
package com.evtalin.gaming.ui.booster

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.evtalin.gaming.ui.tr

internal class RevertButtonLabel(private val lang: String) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(tr(lang, "Revertir", "Revert"), maxLines = 1)
    }
}
