package com.evtalin.gaming.ui.booster

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.evtalin.gaming.ui.textSecondary

object MonitorsSectionTexts {
    /**
     * States that the FPS shown is EVTALIN's own interface rate, not a game's; keep it true if
     * the FPS source changes.
     */
    internal val fpsSourceNoticeText: @Composable () -> Unit = { Text("El FPS mostrado es el de la interfaz de EVTALIN. Android no expone el FPS interno de otros juegos sin root; por eso no se muestra un numero inventado.", color = textSecondary, fontSize = 11.sp) }
}
