/*
 * Opens the Shizuku download page with an ACTION_VIEW intent.
 */
package com.evtalin.gaming.ui.booster

import android.app.Activity
import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.layout.RowScope

internal class OpenShizukuDownloadAction(
    private val rowScope: RowScope,
    private val activity: Activity
) : () -> Unit {
    override fun invoke() {
        // Failures such as no app handling the intent are swallowed, so the tap does nothing.
        runCatching {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://shizuku.rikka.app/download/")))
        }
    }
}
