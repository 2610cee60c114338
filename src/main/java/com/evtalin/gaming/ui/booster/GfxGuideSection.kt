/*
 * Renders a device-spec and graphics-recommendation screen from the capabilities held in
 * MainUiState. GfxGuideSection reads state.capabilities once. While it is null, it shows only a
 * waiting card. Otherwise it stacks four blocks: a spec card built from SpecRow, a recommendation
 * card built from RecommendRow, a static card of config paths, and a native ad slot. The two
 * private row composables hold no state and only format one label/value pair each.
 */
package com.evtalin.gaming.ui.booster

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evtalin.gaming.ui.MainUiState
import com.evtalin.gaming.ui.electricBlue
import com.evtalin.gaming.ui.proGold
import com.evtalin.gaming.ui.successGreen
import com.evtalin.gaming.ui.textPrimary
import com.evtalin.gaming.ui.textSecondary

/**
 * Recomposes whenever the passed state changes. The capability fields are shown as given, except
 * for the few values derived below.
 */
@Composable
fun GfxGuideSection(state: MainUiState) {
    val cap = state.capabilities
    Column(modifier = Modifier.padding(horizontal = 16.dp)) {
        SectionTitle("GFX Guide", "Ajustes recomendados segun tu hardware real")
        // When capabilities are missing, the recommendation card, the paths card and NativeAdSlot
        // are all skipped, so no ad is shown until detection finishes.
        if (cap == null) {
            BoosterCard {
                Text("Reiniciando deteccion de dispositivo...", color = textSecondary, fontSize = 12.sp, modifier = Modifier.padding(12.dp))
            }
        } else {
            BoosterCard {
                // Divides megabytes by 1024 to show gigabytes. toInt drops any fraction of the
                // refresh rate, so 59.94 is shown as 59 Hz. PhoneAndroid, Memory, Speed and Tune
                // icons are each reused for two rows.
                Column { SpecRow(Icons.Filled.PhoneAndroid, "Dispositivo", cap.model); SpecRow(Icons.Filled.Memory, "RAM total", "${cap.totalRamMb / 1024} GB"); SpecRow(Icons.Filled.Tune, "SoC / GPU", cap.soc); SpecRow(Icons.Filled.Speed, "OpenGL ES", cap.gles); SpecRow(Icons.Filled.PhoneAndroid, "Resolucion", cap.resolution); SpecRow(Icons.Filled.Speed, "Refresco", "${cap.refreshRate.toInt()} Hz"); SpecRow(Icons.Filled.Memory, "Nucleos", "${cap.cores}"); SpecRow(Icons.Filled.Tune, "Nivel", cap.tier) }
            }
            Spacer(Modifier.height(14.dp))
            SectionTitle("Recomendacion")
            BoosterCard {
                // Shadows and antialias come from exact, case-sensitive string matches on tier.
                // Only "ALTO" gets high shadows. Both "ALTO" and "MEDIO-ALTO" turn antialias on.
                // Any other tier string, including an unexpected one, falls through to the low or
                // off values.
                Column { RecommendRow("FPS objetivo", "${cap.recommendedFps}", successGreen); RecommendRow("Resolucion", cap.recommendedResolution, electricBlue); RecommendRow("Graficos", cap.recommendedGraphics, proGold); RecommendRow("Sombras", if (cap.tier == "ALTO") "Altas" else "Bajas o desactivadas", proGold); RecommendRow("Antialias", if (cap.tier == "ALTO" || cap.tier == "MEDIO-ALTO") "Activado" else "Desactivado", proGold) }
            }
            Spacer(Modifier.height(14.dp))
            BoosterCard {
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Filled.Folder, null, tint = proGold, modifier = Modifier.size(18.dp)); Spacer(Modifier.width(8.dp)); Text("Rutas GFX", color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
                    // These paths are fixed text, and the <pkg> placeholder is shown literally
                    // rather than filled with a real package name.
                    Spacer(Modifier.height(8.dp)); Text("/sdcard/Android/data/<pkg>/files/tencentmsdk/\n/sdcard/Android/data/<pkg>/files/Resources/Third\n/sdcard/gg_smooth_tray/", color = textSecondary, fontSize = 10.sp)
                    Spacer(Modifier.height(8.dp)); Row(verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Filled.Sensors, null, tint = successGreen, modifier = Modifier.size(16.dp)); Spacer(Modifier.width(8.dp)); Text("El valor CustomLevel debe ser 11; el valor Level depende del FPS pedido.", color = textSecondary, fontSize = 10.sp) }
                }
            }
            Spacer(Modifier.height(12.dp))
            // Placed last so the ad sits below all guide content.
            NativeAdSlot()
            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * The label carries weight 1f, so it fills the spare width and pushes the value to the row's right
 * edge. Icons pass null content descriptions, so they are decorative only.
 */
@Composable
private fun SpecRow(icon: ImageVector, label: String, value: String) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Icon(icon, null, tint = electricBlue, modifier = Modifier.size(16.dp)); Spacer(Modifier.width(8.dp)); Text(label, color = textSecondary, fontSize = 11.sp, modifier = Modifier.weight(1f)); Text(value, color = textPrimary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Same layout as SpecRow but without an icon. The color argument tints only the value, while the
 * label always uses textSecondary.
 */
@Composable
private fun RecommendRow(label: String, value: String, color: Color) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
        Text(label, color = textSecondary, fontSize = 12.sp, modifier = Modifier.weight(1f)); Text(value, color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}
