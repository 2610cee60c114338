/*
 * Renders the booster dashboard in Compose: a device stats card, the currently selected game,
 * buttons that hand work to MainViewModel, a PRO upsell card and an ad card. DashboardSection
 * reads everything from MainUiState and keeps one piece of local state, whether the game picker
 * dialog is open, which the "Cambiar" button and the add button both set. Selecting, removing,
 * refreshing, applying graphics, launching, boosting and showing ads are all view model calls,
 * while moves to other booster sections go out through the onNavigate callback. The private
 * composables below each receive only the state and callbacks they need.
 */
package com.evtalin.gaming.ui.booster

import android.app.Activity
import android.widget.ImageView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.Paid
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.evtalin.core.model.GameApp
import com.evtalin.core.model.LicenseState
import com.evtalin.gaming.R
import com.evtalin.gaming.ui.MainUiState
import com.evtalin.gaming.ui.MainViewModel
import com.evtalin.gaming.ui.electricBlue
import com.evtalin.gaming.ui.electricBlueDim
import com.evtalin.gaming.ui.proGold
import com.evtalin.gaming.ui.successGreen
import com.evtalin.gaming.ui.surfaceCard
import com.evtalin.gaming.ui.textPrimary
import com.evtalin.gaming.ui.textSecondary

/**
 * Derives the displayed game from state on every recomposition and turns button taps into view
 * model calls or section navigation; the picker dialog is composed after the Column, so it opens
 * as a separate dialog window rather than taking space in the layout.
 */
@Composable
fun DashboardSection(state: MainUiState, vm: MainViewModel, onNavigate: (BoosterSection) -> Unit) {
    // The Activity is needed because applyGfxOnly, applyGfxAndLaunch, runBoost and showAd all take
    // it as an argument.
    val activity = LocalContext.current as Activity
    // Held with remember, so it survives recomposition but resets to closed if the composition is
    // recreated.
    var showPicker by remember { mutableStateOf(false) }
    // Takes the first selected package that also appears in the installed games list; selected
    // packages with no match are skipped, so with selectedGames {"a", "b"} and only "b" in games,
    // app is "b". Null when nothing matches, which disables both apply buttons.
    val app = state.selectedGames.firstNotNullOfOrNull { pkg ->
        state.games.firstOrNull { it.packageName == pkg }
    }

    Column(Modifier.padding(horizontal = 16.dp)) {
        // Device stats card (refresh rate, RAM, storage, battery)
        StatsCard(state)
        Spacer(Modifier.height(12.dp))

        // Selected game indicator
        SelectedGameCard(app, onPick = { showPicker = true }, onRemove = {
            app?.let { vm.removeSelectedGame(it.packageName) }
        })
        Spacer(Modifier.height(10.dp))

        // Add game + refresh
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            AddGameButton(onClick = { showPicker = true }, modifier = Modifier.weight(1f))
            // Sized to 58dp to match the height of AddGameButton so both sit level in the row.
            Box(
                Modifier
                    .size(58.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(surfaceCard)
                    .border(1.dp, cardBorder, RoundedCornerShape(16.dp))
                    .clickable { vm.refreshGames() },
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Filled.Refresh, null, Modifier.size(22.dp), electricBlue)
            }
        }
        Spacer(Modifier.height(12.dp))

        // applyGfxOnly does not receive app; the button is only enabled when a game resolves and
        // no graphics job is running, and shows a prompt label otherwise.
        GradientButton(
            text = if (app == null) "Elige un juego para empezar" else "Aplicar resolución",
            onClick = { vm.applyGfxOnly(activity) },
            enabled = app != null && !state.gfxBusy,
            icon = Icons.Filled.Tune
        )
        Spacer(Modifier.height(8.dp))

        GradientButton(
            text = if (app == null) "Elige un juego para empezar" else "Aplicar y abrir juego",
            onClick = { if (app != null) vm.applyGfxAndLaunch(activity, app) },
            enabled = app != null && !state.gfxBusy,
            icon = Icons.Filled.PlayArrow
        )
        Spacer(Modifier.height(8.dp))

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            GradientButton(
                text = "Ping Booster",
                onClick = { onNavigate(BoosterSection.PING) },
                modifier = Modifier.weight(1f),
                icon = Icons.Filled.Speed
            )
            // Boost depends only on boostRunning, not on a game being selected, so it stays usable
            // with an empty selection.
            GradientButton(
                text = "Boost",
                onClick = { vm.runBoost(activity) },
                modifier = Modifier.weight(1f),
                enabled = !state.boostRunning,
                icon = Icons.Filled.Bolt
            )
        }
        Spacer(Modifier.height(12.dp))

        // PRO upsell card
        ProUpsellCard(state, onNavigate)
        Spacer(Modifier.height(12.dp))

        // Ad card
        AdCard(vm, activity)
        Spacer(Modifier.height(16.dp))
    }

    // Choosing a listed game always closes the dialog, but a typed package closes it only when
    // addGameByPackage returns true, so a rejected package leaves the dialog open with the text
    // still in place.
    if (showPicker) {
        GamePickerDialog(
            games = state.games,
            selected = state.selectedGames,
            onDismiss = { showPicker = false },
            onSelect = { app -> vm.selectGame(app); showPicker = false },
            onAddPackage = { pkg ->
                if (vm.addGameByPackage(pkg)) showPicker = false
            }
        )
    }
}

/**
 * Shows model and tier plus four device figures, substituting defaults while capabilities or
 * device stats are still null.
 */
@Composable
private fun StatsCard(state: MainUiState) {
    val caps = state.capabilities
    val stats = state.device
    // Until capabilities arrive the chip shows a loading text instead of "model · tier".
    val chip = caps?.let { "${it.model}  ·  ${it.tier}" } ?: "Leyendo dispositivo..."

    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(
                Brush.linearGradient(
                    listOf(
                        Color(0xFF3B1D6E),
                        Color(0xFF1A1330),
                        proGold.copy(alpha = 0.16f)
                    )
                )
            )
            .border(1.dp, electricBlue.copy(alpha = 0.45f), RoundedCornerShape(22.dp))
            .padding(16.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Image(
                    painter = painterResource(R.drawable.ic_gamepad_logo),
                    contentDescription = null,
                    modifier = Modifier.size(42.dp)
                )
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text("EVTALIN", color = textPrimary, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                    Text(chip, color = textSecondary, fontSize = 10.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
            }
            Spacer(Modifier.height(14.dp))
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Null fallbacks are 60 Hz for the screen and 0 for RAM; RAM is given in
                    // megabytes and divided by 1024 to show gigabytes.
                    StatPill(Icons.Filled.Speed, "Pantalla", "${caps?.refreshRate?.toInt() ?: 60} Hz", electricBlue, Modifier.weight(1f))
                    StatPill(Icons.Filled.Memory, "RAM", "${caps?.totalRamMb?.div(1024) ?: 0} GB", proGold, Modifier.weight(1f))
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // toInt truncates the free space, so 63.9 GB shows as 63 GB; missing stats
                    // show 0 GB and 0%.
                    StatPill(Icons.Filled.Storage, "Libre", "${stats?.storageFreeGb?.toInt() ?: 0} GB", successGreen, Modifier.weight(1f))
                    StatPill(Icons.Filled.BatteryChargingFull, "Batería", "${stats?.batteryPercent ?: 0}%", electricBlueDim, Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * Shows the chosen game's launcher icon and label, with a change button and, only when a game is
 * present, a remove button.
 */
@Composable
private fun SelectedGameCard(app: GameApp?, onPick: () -> Unit, onRemove: () -> Unit) {
    val ctx = LocalContext.current
    // Keyed on the package name, so the PackageManager lookup reruns only when the selected game
    // changes; runCatching turns a failed lookup, such as a package that is no longer installed,
    // into null and the Tune icon is drawn instead.
    val icon = remember(app?.packageName) {
        runCatching { app?.let { ctx.packageManager.getApplicationIcon(it.packageName) } }.getOrNull()
    }
    com.evtalin.gaming.ui.booster.BoosterCard(
        borderColor = electricBlue.copy(alpha = 0.55f)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color.White.copy(alpha = 0.06f)),
                contentAlignment = Alignment.Center
            ) {
                if (icon != null) {
                    // getApplicationIcon returns a platform Drawable, so it is drawn through a
                    // hosted ImageView rather than a Compose painter.
                    AndroidView(
                        factory = { context -> ImageView(context) },
                        // The view is kept across selections, so each one sets its game's icon.
                        update = { it.setImageDrawable(icon) },
                        modifier = Modifier.size(36.dp)
                    )
                } else {
                    Icon(Icons.Filled.Tune, null, Modifier.size(20.dp), electricBlue)
                }
            }
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text("Juego seleccionado", color = textSecondary, fontSize = 9.sp)
                Text(app?.label ?: "Ninguno · toca + para elegir", color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
            TextButton(onClick = onPick) { Text("Cambiar", color = electricBlue, fontSize = 11.sp) }
            if (app != null) TextButton(onClick = onRemove) { Text("✕", color = textSecondary, fontSize = 13.sp) }
        }
    }
}

/**
 * A 58dp gradient tile whose whole area is clickable and forwards to onClick.
 */
@Composable
private fun AddGameButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    Box(
        modifier
            .height(58.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Brush.linearGradient(listOf(Color(0xFF5B21B6), Color(0xFF9333EA))))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Add, null, Modifier.size(24.dp), Color.White)
            Spacer(Modifier.width(8.dp))
            Text("Agregar juego", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Lists installed games filtered by a search box and offers a second field for adding a game by
 * package name; selection and adding are reported through callbacks, and the caller decides when
 * to close.
 */
@Composable
private fun GamePickerDialog(
    games: List<GameApp>,
    selected: Set<String>,
    onDismiss: () -> Unit,
    onSelect: (GameApp) -> Unit,
    onAddPackage: (String) -> Unit
) {
    // Both text fields start empty each time the dialog enters composition, because showPicker
    // removes it from composition on close.
    var query by remember { mutableStateOf("") }
    var pkg by remember { mutableStateOf("") }
    // Recomputed on every recomposition; a blank query keeps every game, otherwise a
    // case-insensitive match on label or package name is enough, so "pubg" matches a label "PUBG
    // Mobile".
    val filtered = games.filter { g ->
        query.isBlank() ||
            g.label.contains(query, ignoreCase = true) ||
            g.packageName.contains(query, ignoreCase = true)
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Cerrar") } },
        title = { Text("Agregar juegos") },
        text = {
            Column {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Buscar instalados...") },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = textPrimary,
                        unfocusedTextColor = textPrimary,
                        focusedBorderColor = electricBlue,
                        unfocusedBorderColor = textSecondary.copy(alpha = 0.4f)
                    )
                )
                Spacer(Modifier.height(8.dp))
                // The fixed 240dp height gives the lazy list a bounded height inside the dialog
                // column; items are keyed by package name, and lazy list keys must be unique, so
                // games must not list the same package twice.
                LazyColumn(
                    modifier = Modifier.height(240.dp),
                    content = {
                        items(filtered, key = { it.packageName }) { g ->
                            val isSelected = g.packageName in selected
                            // Tapping any row, including an already selected one, calls onSelect.
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .clickable { onSelect(g) }
                                    .padding(vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // A 10dp square marker, green for selected games and card-coloured
                                // otherwise.
                                Box(
                                    Modifier
                                        .size(10.dp)
                                        .clip(RoundedCornerShape(2.dp))
                                        .background(if (isSelected) successGreen else surfaceCard)
                                )
                                Spacer(Modifier.width(10.dp))
                                Column(Modifier.weight(1f)) {
                                    Text(g.label ?: g.packageName, color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                                    Text(g.packageName, color = textSecondary, fontSize = 9.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                                }
                                Icon(Icons.Filled.PlayArrow, null, Modifier.size(18.dp), if (isSelected) successGreen else electricBlue)
                            }
                        }
                    }
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = pkg,
                    onValueChange = { pkg = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("com.tucompania.juego") },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = textPrimary,
                        unfocusedTextColor = textPrimary,
                        focusedBorderColor = electricBlue,
                        unfocusedBorderColor = textSecondary.copy(alpha = 0.4f)
                    )
                )
                // Blank input is ignored; the text is passed without trimming, and the field is
                // not cleared after a call.
                TextButton(
                    onClick = { if (pkg.isNotBlank()) onAddPackage(pkg) }
                ) { Text("Añadir por package") }
            }
        }
    )
}

/**
 * A static placeholder card; tapping anywhere on it asks the view model to show an ad in the given
 * activity.
 */
@Composable
private fun AdCard(vm: MainViewModel, activity: Activity) {
    com.evtalin.gaming.ui.booster.BoosterCard(
        modifier = Modifier.clickable { vm.showAd(activity) },
        borderColor = electricBlue.copy(alpha = 0.4f)
    ) {
        Text("Banner AdMob", color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Text("Se oculta automáticamente en Pro", color = textSecondary, fontSize = 11.sp)
    }
}

/**
 * PRO upsell card: license status, price and a button that navigates via [onNavigate].
 */
@Composable
private fun ProUpsellCard(state: MainUiState, onNavigate: (BoosterSection) -> Unit) {
    // Only PRO_ACTIVE counts as Pro; every other license state shows the upsell wording, the
    // stronger border and the gold button.
    val isPro = state.license.state == LicenseState.PRO_ACTIVE
    com.evtalin.gaming.ui.booster.BoosterCard(
        borderColor = proGold.copy(alpha = if (isPro) 0.35f else 0.6f)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .size(38.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(
                        Brush.linearGradient(
                            listOf(Color(0xFFFFD166), Color(0xFFFF9E4B))
                        )
                    ),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Filled.Paid, null, Modifier.size(20.dp), Color(0xFF241348))
            }
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    if (isPro) "PRO activo" else "Desbloquea PRO",
                    color = proGold,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.ExtraBold
                )
                // The price is a fixed string in the text, not a value read from state.
                Text(
                    if (isPro) "Sin anuncios y todo desbloqueado"
                    else "Sin anuncios  ·  USD $6.99",
                    color = textSecondary,
                    fontSize = 10.sp
                )
            }
            // The button always navigates to the PRO section; only its label and colours depend on
            // isPro, and the Pro background is a gradient of two identical colours, so it looks
            // solid.
            Box(
                Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(
                        if (isPro) Brush.linearGradient(listOf(surfaceCard, surfaceCard))
                        else Brush.linearGradient(listOf(Color(0xFFFFD166), Color(0xFFFF9E4B)))
                    )
                    .clickable { onNavigate(BoosterSection.PRO) }
                    .padding(horizontal = 12.dp, vertical = 9.dp)
            ) {
                Text(
                    if (isPro) "Ver" else "Desbloquear",
                    color = if (isPro) proGold else Color(0xFF241348),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.ExtraBold
                )
            }
        }
    }
}
