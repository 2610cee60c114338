/*
 * Renders the settings panel from a MainUiState snapshot and forwards every tap to MainViewModel,
 * keeping no state of its own. It stacks four cards: interstitial interval pills, two
 * data-clearing buttons, the cloud sync section and an about card. A pill's highlight comes from
 * state.interstitialMs, so it moves only after the view model updates that state and the screen
 * recomposes.
 */
package com.evtalin.gaming.ui.booster

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evtalin.gaming.ui.MainUiState
import com.evtalin.gaming.ui.MainViewModel
import com.evtalin.gaming.ui.electricBlue
import com.evtalin.gaming.ui.surfaceCard
import com.evtalin.gaming.ui.textPrimary
import com.evtalin.gaming.ui.textSecondary

/**
 * ⚙️ Sección Ajustes: intervalo del anuncio intersticial,
 * limpiar cache y borrar analytics.
 */
@Composable
fun SettingsSection(state: MainUiState, vm: MainViewModel) {
    Column(modifier = Modifier.padding(horizontal = 16.dp)) {
        SectionTitle("Ajustes")

        // Intervalo del intersticial.
        BoosterCard {
            Column {
                Text("Anuncios intersticiales",
                    color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text("Frecuencia maxima entre pantallas completas.",
                    color = textSecondary, fontSize = 11.sp)
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each pair is a value in milliseconds and its label, so 120_000L shows as
                    // "120 s"; if interstitialMs holds any other value, such as 90_000, no pill is
                    // highlighted.
                    listOf(60_000L to "60 s", 120_000L to "120 s", 180_000L to "180 s").forEach {
                        // Selection is exact equality against the stored interval, so at most one
                        // pill is lit.
                        OptionPill(it.second, state.interstitialMs == it.first) {
                            // The tap only forwards the value; the pill itself changes nothing
                            // until new state arrives.
                            vm.setInterstitialInterval(it.first)
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(10.dp))

        // Limpiar datos.
        BoosterCard {
            Column {
                Text("Datos", color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Both buttons take weight 1f, so they split the row width equally.
                    GradientButton("Limpiar cache", { vm.clearCache() }, Modifier.weight(1f))
                    GradientButton("Borrar analytics", { vm.clearAnalytics() }, Modifier.weight(1f))
                }
            }
        }

        Spacer(Modifier.height(10.dp))

        BoosterCard {
            // PremiumCloudSyncSection gets no arguments, so this card passes it neither state nor
            // the view model.
            PremiumCloudSyncSection()
        }

        Spacer(Modifier.height(10.dp))

        BoosterCard {
            Text("Acerca de", color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }

        Spacer(Modifier.height(16.dp))
    }
}

/**
 * Pill-shaped toggle; clip comes before background so the fill follows the rounded shape, and
 * clickable comes before padding so the padded area also takes taps.
 */
@Composable
private fun OptionPill(label: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(if (selected) electricBlue.copy(alpha = 0.22f) else surfaceCard)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp)
    ) {
        Text(label, color = if (selected) electricBlue else textSecondary,
            fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}
