package com.evtalin.gaming.ads

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.evtalin.gaming.ui.EvtaLinTheme
import com.evtalin.gaming.ui.Navy900
import kotlinx.coroutines.delay

/**
 * Anuncio de Monetag a pantalla completa: no se puede cerrar hasta que la cuenta atrás de
 * monetag_min_seconds llega a 0. Cerrarlo entonces cuenta como visto; salir antes, no.
 */
class MonetagAdActivity : ComponentActivity() {

    private var remaining by mutableIntStateOf(0)
    private var reported = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = intent.getStringExtra("monetag_ad_url").orEmpty()
        remaining = intent.getIntExtra("monetag_min_seconds", 15)
        onBackPressedDispatcher.addCallback(this) { if (remaining == 0) close() }
        setContent {
            LaunchedEffect(Unit) {
                while (remaining > 0) {
                    delay(1_000)
                    remaining--
                }
            }
            EvtaLinTheme {
                Box(Modifier.fillMaxSize().background(Navy900)) {
                    AndroidView(
                        factory = { ctx -> WebView(ctx).apply { webViewClient = WebViewClient(); loadUrl(url) } },
                        modifier = Modifier.fillMaxSize(),
                    )
                    Button(
                        onClick = { close() },
                        enabled = remaining == 0,
                        modifier = Modifier.align(Alignment.TopEnd).padding(12.dp),
                    ) { Text(if (remaining > 0) "Cerrar en $remaining s" else "Cerrar") }
                }
            }
        }
    }

    private fun report(watched: Boolean) {
        if (reported) return
        reported = true
        MonetagAdEvents.onFinished?.invoke(watched)
    }

    private fun close() {
        report(true)
        finish()
    }

    override fun onDestroy() {
        if (!isChangingConfigurations) report(false)
        super.onDestroy()
    }
}
