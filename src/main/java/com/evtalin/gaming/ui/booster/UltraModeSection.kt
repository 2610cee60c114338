/*
 * Renders the Ultra Mode screen section from a MainUiState snapshot and forwards user taps to
 * MainViewModel. The single ultraActive flag drives the header text, the main button's label and
 * action, and the ON/OFF state of every row in the applied-settings card. Turning the mode on goes
 * through vm.requestRewardedThen with vm.startUltra as its follow-up, while turning it off calls
 * vm.stopUltra directly, so only activation passes through the rewarded step. A second card sends
 * the user to vm.requestDndAccess, and SettingRow draws each labeled indicator line.
 */
package com.evtalin.gaming.ui.booster

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.ScreenLockPortrait
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evtalin.core.model.FeatureKey
import com.evtalin.gaming.ui.MainUiState
import com.evtalin.gaming.ui.MainViewModel
import com.evtalin.gaming.ui.electricBlue
import com.evtalin.gaming.ui.electricBlueDim
import com.evtalin.gaming.ui.proGold
import com.evtalin.gaming.ui.successGreen
import com.evtalin.gaming.ui.textPrimary
import com.evtalin.gaming.ui.textSecondary

/** Ultra Mode — aplica ajustes REALES al dispositivo. */
@Composable
fun UltraModeSection(state: MainUiState, vm: MainViewModel) {
    // The cast requires this composable to be hosted in a context that is itself an Activity; any
    // other Context type makes it throw ClassCastException. The same Activity is passed to each
    // view-model call below.
    val activity = LocalContext.current as Activity
    // Read on each composition; in this function it only decides whether the premium hint under
    // the button is shown. It does not disable the button or change its action.
    val pro = vm.isProOr(FeatureKey.AUTO_BOOST)

    Column(Modifier.padding(horizontal = 16.dp)) {
        SectionTitle("Ultra Mode", "Ajustes reales del dispositivo al iniciar un juego")

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(
                    Brush.linearGradient(
                        listOf(
                            electricBlueDim.copy(alpha = 0.5f),
                            proGold.copy(alpha = 0.1f)
                        )
                    )
                )
                .padding(18.dp)
        ) {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Bolt, null, modifier = Modifier.size(26.dp), tint = proGold)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        if (state.ultraActive) "Ultra Mode ACTIVO" else "Ultra Mode listo",
                        color = textPrimary,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                Spacer(Modifier.height(6.dp))
                Text(
                    "Mantiene la pantalla encendida, sube el brillo de EVTALIN y silencia notificaciones. " +
                        "Se restaura al desactivar. No modifica CPU/GPU (requiere root).",
                    color = textPrimary.copy(alpha = 0.8f),
                    fontSize = 11.sp
                )

                Spacer(Modifier.height(12.dp))
                // The onClick lambda closes over the state from the latest composition, so a tap
                // acts on the ultraActive value currently shown on screen.
                GradientButton(
                    text = if (state.ultraActive) "Desactivar Ultra Mode" else "Activar Ultra Mode",
                    onClick = {
                        if (state.ultraActive) {
                            // Deactivation calls stopUltra directly, with no rewarded step in
                            // between.
                            vm.stopUltra(activity)
                        } else {
                            // startUltra is handed over as a callback rather than called here, so
                            // whether and when it runs is decided by requestRewardedThen for the
                            // AUTO_BOOST feature.
                            vm.requestRewardedThen(activity, FeatureKey.AUTO_BOOST) { vm.startUltra(activity) }
                        }
                    },
                    icon = Icons.Filled.Bolt
                )
                // Shown only when isProOr returned false for AUTO_BOOST; otherwise the button
                // appears without this line.
                if (!pro) {
                    Spacer(Modifier.height(6.dp))
                    Text("Funcion Premium: mira un anuncio o compra PRO.", color = proGold, fontSize = 10.sp)
                }
            }
        }

        Spacer(Modifier.height(14.dp))
        SectionTitle("Ajustes aplicados")
        BoosterCard {
            Column {
                // All three rows take the same ultraActive flag, so they switch ON and OFF
                // together rather than reporting each setting on its own.
                SettingRow(Icons.Filled.ScreenLockPortrait, "Pantalla siempre encendida", state.ultraActive)
                SettingRow(Icons.Filled.WbSunny, "Brillo de EVTALIN al 100%", state.ultraActive)
                SettingRow(Icons.Filled.NotificationsOff, "No Molestar", state.ultraActive)
            }
        }

        Spacer(Modifier.height(14.dp))
        BoosterCard {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.CheckCircle, null, modifier = Modifier.size(18.dp), tint = successGreen)
                    Spacer(Modifier.width(8.dp))
                    Text("Permiso de No Molestar", color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.height(4.dp))
                Text(
                    "Concede acceso para que Ultra Mode silencie notificaciones mientras juegas.",
                    color = textSecondary,
                    fontSize = 11.sp
                )
                Spacer(Modifier.height(8.dp))
                // This card takes no state input: its icon, text and button look the same whatever
                // the permission status, and a tap only calls vm.requestDndAccess, which, unlike
                // the Ultra button, is given no Activity.
                GradientButton(
                    "Abrir ajustes de acceso",
                    onClick = { vm.requestDndAccess() }
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        NativeAdSlot()
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * Draws one labeled indicator. When active is true, the icon is tinted electricBlue and a green ON
 * is shown; when false, both the icon and the OFF label use textSecondary.
 */
@Composable
private fun SettingRow(icon: ImageVector, label: String, active: Boolean) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, null, modifier = Modifier.size(18.dp), tint = if (active) electricBlue else textSecondary)
        Spacer(Modifier.width(10.dp))
        // weight(1f) lets the label take all remaining width, which pushes the ON/OFF text to the
        // row's right edge.
        Text(label, color = textPrimary, fontSize = 12.sp, modifier = Modifier.weight(1f))
        Text(
            if (active) "ON" else "OFF",
            color = if (active) successGreen else textSecondary,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
