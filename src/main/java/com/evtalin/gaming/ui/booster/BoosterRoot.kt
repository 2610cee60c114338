/*
 * Shows a splash for a fixed time and then the main booster screen. The main screen is a Scaffold
 * whose top bar, bottom navigation and content all read the view model's UI state. BoosterScaffold
 * collects MainViewModel.state with lifecycle awareness and keeps the selected section in one
 * MutableState, shared by the navigation items, the top bar and the content column. Snackbar
 * messages and section changes are handed back to the view model. The license state sets both the
 * chip label and whether ads are shown. While the state flags a pending display confirmation, a
 * countdown dialog that cannot be dismissed is layered on top, and its buttons call the view model
 * to keep or revert the changes.
 */
package com.evtalin.gaming.ui.booster

import android.app.Activity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.evtalin.core.model.LicenseState
import com.evtalin.gaming.R
import com.evtalin.gaming.ui.MainUiState
import com.evtalin.gaming.ui.MainViewModel
import com.evtalin.gaming.ui.EvtaLinTheme
import com.evtalin.gaming.ui.cyanGlow
import com.evtalin.gaming.ui.dangerRed
import com.evtalin.gaming.ui.electricBlue
import com.evtalin.gaming.ui.electricBlueDim
import com.evtalin.gaming.ui.magentaGlow
import com.evtalin.gaming.ui.navy800
import com.evtalin.gaming.ui.navy900
import com.evtalin.gaming.ui.proGold
import com.evtalin.gaming.ui.textPrimary
import com.evtalin.gaming.ui.textSecondary
import com.evtalin.gaming.ui.tr
import kotlinx.coroutines.delay

/**
 * Used only as the inner stop of the splash's radial gradient.
 */
private val Navy700Glow = Color(0xFF2A1550)

// ─────────────────────────────────────────────────────────────────────────────
//  Root: muestra el splash premium una sola vez y después la app principal.
// ─────────────────────────────────────────────────────────────────────────────
@Composable
fun GameBoosterApp(vm: MainViewModel) {
    // This is plain remember, so the flag survives recompositions. It starts again as true
    // whenever GameBoosterApp re-enters composition, and the splash then plays again.
    var showSplash by remember { mutableStateOf(true) }
    // The Unit key runs this once per entry into composition: after 1100 ms the flag flips and the
    // scaffold replaces the splash. If the composable leaves composition sooner, the coroutine is
    // cancelled and the flag is never set.
    LaunchedEffect(Unit) {
        delay(1100)
        showSplash = false
    }

    EvtaLinTheme {
        if (showSplash) SplashScreen() else BoosterScaffold(vm)
    }
}

@Composable
private fun SplashScreen() {
    // The radial gradient defaults to the box centre, fading from the purple glow behind the logo
    // out to near-black at the edges.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.radialGradient(
                    listOf(Navy700Glow, navy900, Color(0xFF05030B))
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The shadow comes before the clip, so it is drawn outside the rounded shape rather
            // than being cut off by it. Both use the same 32 dp corners, so the glow follows the
            // tile's outline.
            Box(
                modifier = Modifier
                    .size(132.dp)
                    .shadow(34.dp, RoundedCornerShape(32.dp), spotColor = magentaGlow)
                    .clip(RoundedCornerShape(32.dp))
                    .background(purpleGradient),
                contentAlignment = Alignment.Center
            ) {
                Image(
                    painter = painterResource(R.drawable.ic_gamepad_logo),
                    contentDescription = null,
                    modifier = Modifier.size(96.dp)
                )
            }
            Spacer(Modifier.height(20.dp))
            Text(
                "EVTALIN",
                color = textPrimary,
                fontSize = 32.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = 2.sp
            )
            Text(
                "GAME BOOSTER  •  PRO",
                color = cyanGlow,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 2.sp
            )
            Spacer(Modifier.height(26.dp))
            // No progress is passed, so this is the indeterminate, continuously animating form. It
            // is decorative and not tied to the 1100 ms delay. It takes 42% of the width the
            // column is offered.
            LinearProgressIndicator(
                modifier = Modifier
                    .fillMaxWidth(0.42f)
                    .height(3.dp)
                    .clip(RoundedCornerShape(3.dp)),
                color = cyanGlow,
                trackColor = electricBlueDim.copy(alpha = 0.25f)
            )
        }
    }
}

// ─────────────────────────────────────────────────────────────────────────────
//  Scaffold principal —  Modern Gaming: TopAppBar inmersivo + Bottom Navigation
// ─────────────────────────────────────────────────────────────────────────────
@Composable
private fun BoosterScaffold(vm: MainViewModel) {
    // The State object is kept as well as its delegated value, because BoosterContentColumn
    // receives it and reads it itself. Reading state here still recomposes the scaffold on every
    // state change.
    val uiState = vm.state.collectAsStateWithLifecycle()
    val state by uiState
    // The hosting context must be an Activity itself, or this cast throws; the activity is passed
    // on to onSectionChanged.
    val activity = LocalContext.current as Activity
    // One MutableState object is shared: writes from the navigation bar, the PRO chip or
    // BoosterContentColumn all recompose every reader of section.
    val sectionState = remember { mutableStateOf(BoosterSection.HOME) }
    var section by sectionState
    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed on the message text. A new non-null message is shown, and showSnackbar suspends until
    // it is dismissed or times out, after which clearSnackbar resets it. If a different message
    // arrives while one is showing, the effect restarts: the old snackbar is cancelled and its
    // clearSnackbar call is skipped. Re-posting identical text without clearing it does not
    // relaunch the effect.
    LaunchedEffect(state.snackbar) {
        state.snackbar?.let {
            snackbarHostState.showSnackbar(it)
            vm.clearSnackbar()
        }
    }

    // LaunchedEffect(section) also runs once on first composition with HOME. This flag swallows
    // that run, so onSectionChanged fires only for real switches. For example, HOME to GAMES makes
    // one call and the initial HOME makes none.
    var firstSection by remember { mutableStateOf(true) }
    LaunchedEffect(section) {
        if (firstSection) {
            firstSection = false
        } else {
            vm.onSectionChanged(activity)
        }
    }

    Scaffold(
        topBar = {
            GameTopBar(
                section = section,
                state = state,
                onPro = { section = BoosterSection.PRO }
            )
        },
        bottomBar = {
            Column {
                // Banner publicitario (solo para usuarios free, con los anuncios
                //   ya listos), por encima de la navegación.
                AdBannerSlot(
                    visible = state.adsReady && state.license.state != LicenseState.PRO_ACTIVE
                )
                // Five items in a fixed order, each writing the tapped section into the shared
                // state. Tapping the already selected item writes an equal value, which
                // mutableStateOf ignores, so the section effect does not run again. The ad
                // condition here and the one given to LocalAdsEnabled below are separate copies of
                // the same expression and must be changed together.
                NavigationBar(
                    containerColor = navy800,
                    tonalElevation = 8.dp
                ) {
                    BottomItem(BoosterSection.HOME, section) { section = it }
                    BottomItem(BoosterSection.GAMES, section) { section = it }
                    BottomItem(BoosterSection.GFX, section) { section = it }
                    BottomItem(BoosterSection.TOOLS, section) { section = it }
                    BottomItem(BoosterSection.SETTINGS, section) { section = it }
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = navy900
    ) { padding ->
        // Indica a las secciones si deben mostrar anuncios; el valor se
        //   recalcula en vivo cuando cambia la licencia.
        CompositionLocalProvider(
            LocalAdsEnabled provides (
                state.adsReady && state.license.state != LicenseState.PRO_ACTIVE
                )
        ) {
            // Padding from the Scaffold keeps content clear of both bars. The first call builds a
            // value that the trailing () invokes at once, inside the provider, so the sections
            // read the current LocalAdsEnabled.
            BoosterContentColumn(padding, vm, sectionState, uiState)()
        }
    }

    // Composed after the Scaffold, so it appears while displayConfirmActive is true and goes away
    // as soon as the view model clears that flag.
    if (state.displayConfirmActive) {
        DisplayConfirmationDialog(state = state, vm = vm)
    }
}

/**
 * Top bar holding the logo tile, the app name, the current section title in upper case and the
 * license chip. Tapping the chip moves the shared section to PRO.
 */
@Composable
private fun GameTopBar(
    section: BoosterSection,
    state: MainUiState,
    onPro: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(Brush.verticalGradient(listOf(navy800, Color(0xFF100A1E))))
            .border(
                0.5.dp,
                electricBlue.copy(alpha = 0.18f),
                RoundedCornerShape(bottomStart = 18.dp, bottomEnd = 18.dp)
            )
            .padding(start = 14.dp, end = 14.dp, top = 10.dp, bottom = 10.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .shadow(12.dp, RoundedCornerShape(12.dp), spotColor = electricBlueDim)
                    .clip(RoundedCornerShape(12.dp))
                    .background(purpleGradient),
                contentAlignment = Alignment.Center
            ) {
                Image(
                    painter = painterResource(R.drawable.ic_gamepad_logo),
                    contentDescription = null,
                    modifier = Modifier.size(28.dp)
                )
            }
            Spacer(Modifier.size(10.dp))
            // Weight 1 gives the text column all the width the logo and chip leave over. The chip
            // stays at the end, and long section titles are cut with an ellipsis instead of
            // pushing it off screen.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "EVTALIN",
                    color = textPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 1.4.sp,
                    maxLines = 1
                )
                Text(
                    section.title.uppercase(),
                    color = cyanGlow,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            LicenseChip(state, onPro)
        }
    }
}

/**
 * The RowScope receiver is required because NavigationBarItem must be placed inside a row scope
 * such as NavigationBar's. An item is selected when its enum value equals the current one, and a
 * tap reports its own target back.
 */
@Composable
internal fun RowScope.BottomItem(
    target: BoosterSection,
    current: BoosterSection,
    onClick: (BoosterSection) -> Unit
) {
    val selected = current == target
    NavigationBarItem(
        selected = selected,
        onClick = { onClick(target) },
        icon = { Icon(target.icon, null) },
        label = {
            Text(
                target.shortLabel,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        },
        colors = NavigationBarItemDefaults.colors(
            selectedIconColor = cyanGlow,
            selectedTextColor = cyanGlow,
            indicatorColor = electricBlueDim.copy(alpha = 0.28f),
            unselectedIconColor = textSecondary,
            unselectedTextColor = textSecondary
        )
    )
}

/**
 * The when is an expression with no else branch, so it must cover every LicenseState. Adding a
 * state will not compile until it is given a label and a colour here. FREE and PENDING share the
 * gold of PRO but have different text.
 */
@Composable
internal fun LicenseChip(state: MainUiState, onClick: () -> Unit) {
    val (label, color) = when (state.license.state) {
        LicenseState.PRO_ACTIVE -> "PRO" to proGold
        LicenseState.VERIFYING -> "..." to electricBlue
        LicenseState.PURCHASE_PENDING -> "PEND." to proGold
        LicenseState.PURCHASE_CANCELLED -> "CANCEL." to textSecondary
        LicenseState.VERIFICATION_ERROR -> "ERROR" to dangerRed
        LicenseState.FREE -> "IR A PRO" to proGold
    }

    // The start padding comes before clickable, so the 6 dp gap beside the chip does not react to
    // taps. The fill and border use the chip colour at 16% and 50% alpha.
    Box(
        modifier = Modifier
            .padding(start = 6.dp)
            .clickable(onClick = onClick)
            .clip(RoundedCornerShape(20.dp))
            .background(color.copy(alpha = 0.16f))
            .border(0.5.dp, color.copy(alpha = 0.5f), RoundedCornerShape(20.dp))
            .padding(horizontal = 10.dp, vertical = 5.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(label, color = color, fontSize = 9.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
    }
}

// ─────────────────────────────────────────────────────────────────────────────
//  Diálogo de confirmación de cambios de pantalla con cuenta regresiva.
// ─────────────────────────────────────────────────────────────────────────────
@Composable
private fun DisplayConfirmationDialog(state: MainUiState, vm: MainViewModel) {
    val lang = state.language
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false
        )
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(22.dp))
                .background(navy800)
                .border(1.dp, electricBlue.copy(alpha = 0.5f), RoundedCornerShape(22.dp))
                .padding(20.dp),
            contentAlignment = Alignment.Center
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Box(
                    modifier = Modifier
                        .size(64.dp)
                        .clip(RoundedCornerShape(18.dp))
                        .background(purpleGradient),
                    contentAlignment = Alignment.Center
                ) {
                    // Shows the seconds left exactly as the state holds them; the countdown itself
                    // runs in the view model, not here.
                    Text(
                        "${state.displayConfirmSeconds}",
                        color = textPrimary,
                        fontSize = 26.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                }
                Spacer(Modifier.height(14.dp))
                Text(
                    tr(lang, "¿CONSERVAR RESOLUCIÓN Y DPI?", "KEEP RESOLUTION AND DPI?"),
                    color = textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    tr(
                        lang,
                        "Si no confirmas en 15 segundos, EVTALIN devuelve la resolución y el DPI originales automáticamente.",
                        "If you do not confirm within 15 seconds, EVTALIN automatically restores the original resolution and DPI."
                    ),
                    color = textSecondary,
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(14.dp))
                // Seconds divided by 15 gives the fill: 15 is full, 6 gives 0.4 and 0 is empty.
                // The 15 here and the 15 in the message are literal numbers and have to match the
                // length of the view model's countdown.
                LinearProgressIndicator(
                    progress = { state.displayConfirmSeconds / 15f },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(4.dp)
                        .clip(RoundedCornerShape(4.dp)),
                    color = cyanGlow,
                    trackColor = electricBlueDim.copy(alpha = 0.2f)
                )
                Spacer(Modifier.height(18.dp))
                Row {
                    // Asks the view model to restore the earlier resolution and DPI straight away,
                    // without waiting for the countdown to end.
                    OutlinedButton(
                        onClick = { vm.revertDisplayChanges() },
                        modifier = Modifier
                            .weight(1f)
                            .padding(end = 5.dp),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = textSecondary)
                    ) {
                        Text(tr(lang, "RECUPERAR ANTES", "RECOVER NOW"), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                    // Asks the view model to keep the new display settings. The dialog closes once
                    // the state's confirmation flag goes false.
                    Button(
                        onClick = { vm.keepDisplayChanges() },
                        modifier = Modifier
                            .weight(1f)
                            .padding(start = 5.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = electricBlueDim)
                    ) {
                        Text(tr(lang, "CONSERVAR", "KEEP"), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
