package com.evtalin.gaming.ui.booster

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.evtalin.gaming.ui.electricBlue
import com.evtalin.gaming.ui.textSecondary

/**
 * Each lambda here captures no state, so one shared instance is reused on every recomposition
 * instead of being rebuilt.
 */
object GfxToolSectionTexts {
    internal val authorizeShizukuButtonText: @Composable RowScope.() -> Unit = { Text("Autorizar Shizuku", color = electricBlue, fontSize = 10.sp) }

    /**
     * The RowScope receiver means these labels can only be invoked inside a Row scope slot.
     */
    internal val openShizukuButtonText: @Composable RowScope.() -> Unit = { Text("Abrir Shizuku", color = electricBlue, fontSize = 10.sp) }

    internal val installShizukuButtonText: @Composable RowScope.() -> Unit = { Text("Instalar Shizuku", color = electricBlue, fontSize = 10.sp) }

    /**
     * This text promises a 15 s countdown and an automatic return to the original resolution and
     * DPI, so it must change with that behaviour.
     */
    internal val resolutionNoticeText: @Composable () -> Unit = { Text("Con Shizuku se aplica la resolución elegida y, si indicas un DPI, también la densidad. «Aplicar resolución» solo aplica el cambio y muestra la cuenta de 15 s: si no confirmas, volvemos a la resolución y DPI originales automáticamente. «Aplicar y abrir juego» hace lo mismo y abre el juego solo después de confirmar. También se ajustan animaciones, GPU y refresco del panel. Sombras, texturas, antialias, bloom y reflejos se guardan en el perfil: Android aísla los archivos de otros juegos y requieren root o permiso del fabricante. Los efectos exactos dependen del juego y de tu ROM. No se inventan FPS.", color = textSecondary, fontSize = 10.sp) }

    internal val backupPlaceholder: @Composable () -> Unit = { Text("Pega aquí tu copia de perfiles", color = textSecondary, fontSize = 10.sp) }

    internal val backupButtonText: @Composable RowScope.() -> Unit = { Text("Copia de seguridad", color = electricBlue, fontSize = 10.sp) }

    internal val restoreBackupButtonText: @Composable RowScope.() -> Unit = { Text("Restaurar copia", color = electricBlue, fontSize = 10.sp) }
}
