/*
 * Renders the ping booster panel from one MainUiState snapshot and sends its two buttons to
 * MainViewModel. Measuring calls measurePing, and the tunnel button calls either stopPingBoost or
 * pingBoostWithAds with the current Activity. Nothing is kept here: every label, colour and
 * enabled flag is worked out again from state on each recomposition. Progress such as pingBusy,
 * pingAdProgress, pingAdTarget and lowLatency belongs to the view model. The panel is laid out top
 * to bottom as a status card, an explanation card whose text depends on warpMode, and a native ad
 * slot.
 */
package com.evtalin.gaming.ui.booster

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evtalin.gaming.ui.MainUiState
import com.evtalin.gaming.ui.MainViewModel
import com.evtalin.gaming.ui.cyanGlow
import com.evtalin.gaming.ui.dangerRed
import com.evtalin.gaming.ui.electricBlue
import com.evtalin.gaming.ui.successGreen
import com.evtalin.gaming.ui.textPrimary
import com.evtalin.gaming.ui.textSecondary
import com.evtalin.gaming.ui.tr

@Composable
fun PingBoosterSection(state: MainUiState, vm: MainViewModel) {
    val language = state.language
    // The cast needs the composition's context to be an Activity instance itself, or it throws
    // ClassCastException on the first composition. The Activity is held only so the tunnel button
    // can pass it to pingBoostWithAds.
    val activity = LocalContext.current as Activity
    Column(Modifier.padding(horizontal = 16.dp)) {
        // The subtitle depends only on warpMode. It is the same whether or not anything has been
        // measured yet.
        SectionTitle(
            "Ping Booster",
            if (state.warpMode) tr(
                language,
                "Túnel WARP · RTT medido al nodo",
                "WARP tunnel · measured node RTT"
            )
            else tr(
                language,
                "Túnel real de juego · latencia medida",
                "Real game tunnel · measured latency"
            )
        )
        BoosterCard(borderColor = cyanGlow.copy(alpha = 0.5f)) {
            Column {
                // The node count badge always shows, even when the count is 0. The green tunnel
                // badge is added only while vpnActive is true.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        Modifier.clip(RoundedCornerShape(20.dp))
                            .background(electricBlue.copy(alpha = 0.16f))
                            .padding(horizontal = 10.dp, vertical = 5.dp)
                    ) {
                        Text("${tr(language, "NODOS", "NODES")}: ${state.vpnNodeCount}", color = electricBlue, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold)
                    }
                    if (state.vpnActive) {
                        Box(
                            Modifier.padding(start = 8.dp).clip(RoundedCornerShape(20.dp))
                                .background(successGreen.copy(alpha = 0.16f))
                                .padding(horizontal = 10.dp, vertical = 5.dp)
                        ) {
                            Text(tr(language, "TÚNEL ACTIVO", "TUNNEL ACTIVE"), color = successGreen, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold)
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))

                // The placeholder appears only when both measurements are null; if either one
                // exists, the result branch is used. The checks run in order, so warpMode wins
                // over a zero node count: with warpMode on and vpnNodeCount 0, the user sees the
                // WARP hint, not the missing nodes message.
                if (state.pingBefore == null && state.pingResult == null) {
                    Text(
                        if (state.warpMode) tr(
                            language,
                            "Sin medir todavía. Pulsa «Medir ruta» o «Activar túnel»: se prueba automáticamente el servidor WARP de menor latencia.",
                            "Not measured yet. Tap «Measure route» or «Activate tunnel»: the lowest-latency WARP server is selected automatically."
                        )
                        else if (state.vpnNodeCount == 0) tr(
                            language,
                            "Sin nodos configurados. Configura vpnNodes en local.properties.",
                            "No nodes configured. Set vpnNodes in local.properties."
                        )
                        else tr(
                            language,
                            "Sin medir todavía. Pulsa «Medir» o activa el túnel.",
                            "Not measured yet. Tap «Measure» or activate the tunnel."
                        ),
                        color = textSecondary, fontSize = 11.sp
                    )
                } else {
                    // The host comes from pingBefore first and falls back to pingResult. The
                    // generic label appears only if both are present but their host is null.
                    Text(
                        state.pingBefore?.host ?: state.pingResult?.host ?: tr(
                            language,
                            "Nodo",
                            "Node"
                        ),
                        color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis
                    )
                    Spacer(Modifier.height(4.dp))
                    // A side with no measurement reads as "—", never as a measured 0 ms: «Medir
                    // ruta» alone gives "Antes: — ms → Después: 35 ms". The colour is green unless
                    // pingResult carries an error.
                    Text(
                        "${tr(language, "Antes", "Before")}: ${state.pingBefore?.avgMs ?: "—"} ms   →   ${tr(language, "Después", "After")}: ${state.pingResult?.avgMs ?: "—"} ms",
                        color = if (state.pingResult?.error == null) successGreen else dangerRed,
                        fontSize = 12.sp, fontWeight = FontWeight.Bold
                    )
                    // Jitter and lost packets come only from pingResult. After a before-only
                    // measurement this line is left out, and no zero values are shown in its
                    // place.
                    state.pingResult?.let {
                        Text(
                            "Jitter: ${it.jitterMs} ms  ·  ${tr(language, "perdidos", "lost")}: ${it.lost}",
                            color = textSecondary, fontSize = 10.sp
                        )
                    }
                }
                // This line depends only on vpnActive, so it can appear under the not measured
                // placeholder too. A missing label or RTT shows as "—", e.g. "Node: — · UDP
                // channel RTT: 42 ms".
                if (state.vpnActive) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "${tr(language, "Nodo", "Node")}: ${state.vpnLabel ?: "—"}  ·  ${tr(language, "RTT canal UDP", "UDP channel RTT")}: ${state.vpnRttMs ?: "—"} ms",
                        color = cyanGlow,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                Spacer(Modifier.height(12.dp))
                Row {
                    // While ads are pending the tunnel button shows progress and stays disabled
                    val probeActive = state.pingAdTarget > 0
                    // Only pingBusy gates the measure button. Measuring is still allowed while the
                    // ads for the tunnel are pending.
                    GradientButton(
                        tr(language, "Medir ruta", "Measure route"),
                        { vm.measurePing() },
                        Modifier.weight(1f).padding(end = 4.dp),
                        !state.pingBusy,
                        Icons.Filled.Speed
                    )
                    // The label follows a fixed priority: ad progress first, e.g. "1/3" when
                    // pingAdProgress is 1 and pingAdTarget is 3, then Stop while lowLatency is on,
                    // and otherwise Activate tunnel. The click handler looks only at lowLatency.
                    // During ad progress the button is disabled, so the progress label is never
                    // clickable. Enabling also needs at least one configured node and no running
                    // ping operation.
                    GradientButton(
                        if (probeActive) "${state.pingAdProgress}/${state.pingAdTarget}"
                        else if (state.lowLatency) tr(language, "Detener", "Stop")
                        else tr(language, "Activar túnel", "Activate tunnel"),
                        onClick = { if (state.lowLatency) vm.stopPingBoost() else vm.pingBoostWithAds(activity) },
                        modifier = Modifier.weight(1f).padding(start = 4.dp),
                        enabled = !state.pingBusy && !probeActive && state.vpnNodeCount > 0
                    )
                }
                // This uses the same condition as probeActive, so the hint appears exactly while
                // the tunnel button shows ad progress and is disabled.
                if (state.pingAdTarget > 0) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        tr(
                            language,
                            "Mira los anuncios: el túnel se activa solo al completarlos.",
                            "Watch the ads: the tunnel turns on only after you finish all of them."
                        ),
                        color = electricBlue,
                        fontSize = 10.sp
                    )
                }
            }
        }
        Spacer(Modifier.height(14.dp))
        // The second card only explains things and reads no measured values. Its text switches on
        // warpMode, in step with the subtitle, so both describe the same tunnel type.
        BoosterCard {
            Text(
                if (state.warpMode) tr(language, "Ping Boost usa Cloudflare WARP: un túnel WireGuard real de todo el sistema con servidores públicos ya existentes. Mide varios endpoints y elige automáticamente el de menor latencia. El túnel solo se da por bueno cuando WireGuard confirma handshake y tráfico real; si no confirma o deja de responder, se prueba el siguiente servidor medido y, si ninguno responde, se apaga. El RTT mostrado es al NODO WARP, nunca al servidor del juego. No cambia el servidor del juego, no promete 10 ms y muestra solo lo medido.", "Ping Boost uses Cloudflare WARP: a real system-wide WireGuard tunnel with existing public servers. It measures several endpoints and automatically picks the lowest-latency one. The tunnel is accepted only when WireGuard confirms a real handshake and traffic; if it does not confirm or stops responding, the next measured server is tried and, if none responds, it turns off. The RTT shown is to the WARP NODE, never to the game server. It never changes the game server, promises no 10 ms and only shows what was measured.")
                else tr(
                    language,
                    "Ping Boost crea un túnel VPN real: solo el tráfico del juego seleccionado (y EVTALIN para medir) pasa por el nodo configurado. Se prueban todos los nodos con una sonda UDP y se elige el que mejor responde. Después se mide el RTT del canal UDP que transporta el túnel: si empeora o no responde, se prueba otro nodo medido y, si ninguno responde, el túnel se apaga solo. El RTT mostrado es al NODO, no al servidor del juego. No cambia el servidor del juego, no promete 10 ms y muestra solo lo medido.",
                    "Ping Boost creates a real VPN tunnel: only the selected game's traffic (plus EVTALIN for measuring) goes through the configured node. All nodes are probed with UDP and the best one is selected. The RTT of the UDP channel carrying the tunnel is then measured: if it gets worse or stops responding, another measured node is tried and, if none responds, the tunnel shuts down by itself. The RTT shown is to the NODE, not to the game server. It never changes the game server, promises no 10 ms and only shows what was actually measured."
                ),
                color = textSecondary, fontSize = 11.sp
            )
        }
        Spacer(Modifier.height(12.dp))
        // The ad slot takes no state and always renders at the bottom of the section, whatever
        // state the tunnel is in.
        NativeAdSlot()
        Spacer(Modifier.height(16.dp))
    }
}
