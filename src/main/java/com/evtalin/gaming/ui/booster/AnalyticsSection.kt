/*
 * Renders the analytics part of the booster screen from the sample list in MainUiState. When there
 * are no samples it shows a hint card; otherwise it draws four bar charts, one per metric, all
 * built from the same list. The two buttons only call the view model, and new charts appear when a
 * new state recomposes this section. ChartCard shows the latest value in its header and draws one
 * bar per sample in list order.
 */
package com.evtalin.gaming.ui.booster

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evtalin.gaming.ui.MainUiState
import com.evtalin.gaming.ui.MainViewModel
import com.evtalin.gaming.ui.dangerRed
import com.evtalin.gaming.ui.electricBlue
import com.evtalin.gaming.ui.proGold
import com.evtalin.gaming.ui.successGreen
import com.evtalin.gaming.ui.textSecondary

@Composable
fun AnalyticsSection(state: MainUiState, vm: MainViewModel) {
    val analytics = state.analytics

    Column(Modifier.padding(horizontal = 16.dp)) {
        SectionTitle("Analytics", "Historial real de tu dispositivo (${analytics.size} muestras)")

        if (analytics.isEmpty()) {
            BoosterCard {
                Text(
                    "Aun no hay muestras. Pulsa 'Actualizar' para registrar tu primera lectura real del dispositivo y empezar a construir el historial.",
                    color = textSecondary, fontSize = 12.sp,
                )
            }
        } else {
            // Each chart maps the same samples in the same order, so bar i is the same reading in
            // every chart. The percentage charts use 100 as full height.
            ChartCard("RAM usada (%)", analytics.map { it.ramUsedPercent.toFloat() }, 100f, electricBlue)
            Spacer(Modifier.height(10.dp))
            ChartCard("Almacenamiento usado (%)", analytics.map { it.storageUsedPercent.toFloat() }, 100f, proGold)
            Spacer(Modifier.height(10.dp))
            ChartCard("Bateria (%)", analytics.map { it.batteryPercent.toFloat() }, 100f, successGreen)
            Spacer(Modifier.height(10.dp))
            // Temperature uses 50 as full scale, so any reading above 50 C is drawn as a
            // full-height bar.
            ChartCard("Temperatura (C)", analytics.map { it.temperatureC }, 50f, dangerRed)
        }

        Spacer(Modifier.height(14.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            GradientButton("Actualizar", onClick = { vm.sampleAnalytics() }, modifier = Modifier.weight(1f))
            GradientButton("Borrar", onClick = { vm.clearAnalytics() }, modifier = Modifier.weight(1f))
        }

        Spacer(Modifier.height(12.dp))
        NativeAdSlot()
        Spacer(Modifier.height(16.dp))
    }
}

@Composable
private fun ChartCard(title: String, values: List<Float>, max: Float, color: Color) {
    // An empty list shows 0.0 in the header rather than failing.
    val latest = values.lastOrNull() ?: 0f
    BoosterCard {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, color = textSecondary, fontSize = 11.sp, modifier = Modifier.weight(1f))
                // String.format uses the default locale, so the decimal separator may be a comma.
                Text("%.1f".format(latest), color = color, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(8.dp))
            Canvas(modifier = Modifier.fillMaxWidth().height(70.dp)) {
                // The width is split evenly per sample, and coerceAtLeast avoids dividing by zero.
                // For example, 300 px with 10 samples gives 30 px slots and 21 px bars.
                val w = size.width / values.size.coerceAtLeast(1)
                values.forEachIndexed { i, v ->
                    val h = (v / max).coerceIn(0f, 1f)
                    drawRect(
                        color = color.copy(alpha = 0.75f),
                        topLeft = Offset(i * w, size.height - size.height * h),
                        size = Size((w * 0.7f).coerceAtLeast(1f), size.height * h),
                    )
                }
            }
        }
    }
}
