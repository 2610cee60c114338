/*
 * Builds a training screen with two reflex games stacked in a padded column above an ad slot. Each
 * game keeps its own remembered state. The reaction test moves through three phases: a keyed
 * effect waits a random delay, then switches to the tap phase and records the start time, and a
 * tap turns the elapsed nanoseconds into milliseconds. The aim test places a circle at a
 * fractional position inside a measured box, times from the first hit to the tenth, and shows the
 * totals when the round ends.
 */
package com.evtalin.gaming.ui.booster

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evtalin.gaming.ui.dangerRed
import com.evtalin.gaming.ui.electricBlue
import com.evtalin.gaming.ui.proGold
import com.evtalin.gaming.ui.successGreen
import com.evtalin.gaming.ui.textPrimary
import com.evtalin.gaming.ui.textSecondary
import kotlinx.coroutines.delay
import kotlin.random.Random

@Composable
fun TrainingSection() {
    Column(Modifier.padding(horizontal = 16.dp)) {
        SectionTitle("Gamer Training", "Practica precision y velocidad de reaccion")
        ReactionGame()
        Spacer(Modifier.height(14.dp))
        AimGame()
        Spacer(Modifier.height(12.dp))
        NativeAdSlot()
        Spacer(Modifier.height(16.dp))
    }
}

@Composable
private fun ReactionGame() {
    var phase by remember { mutableStateOf(0) } // 0 idle, 1 waiting, 2 tap now
    var message by remember { mutableStateOf("Toca para empezar") }
    var result by remember { mutableStateOf<Long?>(null) }
    var start by remember { mutableStateOf(0L) }
    // The effect is keyed on phase, so every phase change cancels any running wait and starts a
    // new one. Only phase 1 does anything, so a tap that sets phase 0 ends the pending delay.
    LaunchedEffect(phase) {
        if (phase == 1) {
            // Random.nextLong excludes the upper bound, so the wait lasts from 1500 to 3999 ms.
            delay(Random.nextLong(1500, 4000))
            // The phase is checked again after the suspension, so the switch to green happens only
            // if the player has not tapped during the wait.
            if (phase == 1) {
                phase = 2
                // The start time is taken in the same step that enters phase 2, with no suspension
                // in between, so any tap handled in phase 2 is measured from this instant.
                start = System.nanoTime()
                message = "TOCA YA"
            }
        }
    }
    BoosterCard {
        Column {
            Text("Test de reaccion", color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text("Espera a que cambie a verde y toca lo mas rapido posible.", color = textSecondary, fontSize = 11.sp)
            Spacer(Modifier.height(8.dp))
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(170.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(
                        when (phase) {
                            // Red while waiting, green in the tap phase, and the dark panel when
                            // idle.
                            1 -> dangerRed.copy(alpha = .75f)
                            2 -> successGreen.copy(alpha = .85f)
                            else -> Color(0xFF120C24)
                        }
                    )
                    .clickable {
                        when (phase) {
                            // Starting a round clears the previous result, so the label below
                            // shows its placeholder until the new round ends.
                            0 -> { result = null; message = "Espera..."; phase = 1 }
                            // Tapping before green ends the round with no result, and the phase
                            // change also cancels the waiting effect.
                            1 -> { phase = 0; message = "Te adelantaste. Toca para reintentar" }
                            // Integer division truncates, so 234_567_890 ns elapsed gives 234 ms.
                            2 -> { result = (System.nanoTime() - start) / 1_000_000; phase = 0; message = "Toca para reintentar" }
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                Text(message, color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            }
            Spacer(Modifier.height(8.dp))
            val s = result?.let { "Reaccion: $it ms" } ?: "Sin resultado todavia"
            // A result under 250 ms shows green, 250 ms or more shows gold, and no result uses the
            // secondary colour; 249 is green and 250 is gold.
            Text(s, color = result?.let { if (it < 250) successGreen else proGold } ?: textSecondary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun AimGame() {
    // Holds the target centre as fractions of the play area's width and height, not pixels; it
    // starts in the middle.
    var target by remember { mutableStateOf(Offset(.5f, .5f)) }
    var hits by remember { mutableStateOf(0) }
    var shots by remember { mutableStateOf(0) }
    // Holds the time of the first hit. It is overwritten on the first hit of each round, so the
    // retry button does not need to reset it.
    var startedAt by remember { mutableStateOf(0L) }
    var lastMs by remember { mutableStateOf(0L) }
    var finished by remember { mutableStateOf(false) }
    BoosterCard {
        Column {
            Text("Precision / punteria", color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text("Acierta 10 objetivos. Mide tu tiempo medio por objetivo.", color = textSecondary, fontSize = 11.sp)
            Spacer(Modifier.height(8.dp))
            BoxWithConstraints(
                Modifier
                    .fillMaxWidth()
                    .height(240.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color(0xFF120C24))
            ) {
                if (!finished) {
                    Box(
                        Modifier
                            .offset(
                                x = (maxWidth * target.x) - 26.dp,
                                y = (maxHeight * target.y) - 26.dp
                            )
                            .size(52.dp)
                            .clip(CircleShape)
                            .background(electricBlue)
                            .clickable {
                                // Only the target is clickable, so every shot is a hit and shots
                                // and hits always rise together; taps that miss the circle are not
                                // counted.
                                val now = System.nanoTime()
                                if (shots == 0) startedAt = now
                                // Elapsed time since the first hit, refreshed on each hit; it is 0
                                // on the first hit, and after the tenth it holds the span from hit
                                // one to hit ten.
                                lastMs = (now - startedAt) / 1_000_000
                                shots++
                                hits++
                                if (hits >= 10) {
                                    // At 10 hits the target is replaced by the summary, and hits
                                    // stays at 10, so the counter below reads 10 / 10.
                                    finished = true
                                } else {
                                    // coerceIn clamps instead of drawing again, so values outside
                                    // the range land on the limits: a draw of .03 for x becomes
                                    // .08, which keeps the circle's centre away from the sides.
                                    target = Offset(Random.nextFloat().coerceIn(.08f, .92f), Random.nextFloat().coerceIn(.1f, .9f))
                                }
                            }
                    )
                } else {
                    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
                        Spacer(Modifier.height(80.dp))
                        Text("Completado", color = successGreen, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        Text("Tiempo total: $lastMs ms", color = textPrimary, fontSize = 14.sp)
                        // The clock runs from the first hit, so ten hits time nine intervals.
                        // Integer division drops the remainder: 4530 ms gives 503.
                        Text("Media: ${lastMs / 9} ms por objetivo", color = textSecondary, fontSize = 12.sp)
                        Spacer(Modifier.height(12.dp))
                        GradientButton("Reintentar", {
                            // Resets the round; startedAt is left as it is because the next first
                            // hit overwrites it while shots is 0.
                            hits = 0; shots = 0; lastMs = 0; finished = false; target = Offset(.5f, .5f)
                        })
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            Text("Aciertos: $hits / 10", color = electricBlue, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}
