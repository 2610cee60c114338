/*
 * Shows a tab's label, looked up by string resource id, in small 10 sp text.
 */
package com.evtalin.gaming.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

@Composable
internal fun EvtaLinTabLabel(res: Int) {
    androidx.compose.material3.Text(
        stringResource(res),
        fontSize = 10.sp,
    )
}
