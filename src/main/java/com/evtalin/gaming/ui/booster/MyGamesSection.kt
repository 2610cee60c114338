/*
 * Shows the games from MainUiState as a searchable list that can be narrowed to favorites, and
 * hands every row action to MainViewModel. The search text and the favorites-only flag are local
 * remembered state. Each recomposition refilters state.games from them, so the view model never
 * stores the filter. Each row is a GameRow: it loads the app's icon from the package manager, or
 * falls back to the label's first letter. Launching goes through vm.runFreeAction when the context
 * is an Activity, and calls vm.startSession directly otherwise.
 */
package com.evtalin.gaming.ui.booster

import android.app.Activity
import android.widget.ImageView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.evtalin.core.model.GameApp
import com.evtalin.gaming.ui.MainUiState
import com.evtalin.gaming.ui.MainViewModel
import com.evtalin.gaming.ui.electricBlue
import com.evtalin.gaming.ui.proGold
import com.evtalin.gaming.ui.surfaceCard
import com.evtalin.gaming.ui.textPrimary
import com.evtalin.gaming.ui.textSecondary

@Composable
fun MyGamesSection(
    state: MainUiState,
    vm: MainViewModel,
    onNavigate: (BoosterSection) -> Unit,
) {
    val context = LocalContext.current
    var query by remember { mutableStateOf("") }
    var onlyFavorites by remember { mutableStateOf(false) }

    // A game is kept only when both tests pass. A blank query matches everything; otherwise the
    // query is matched, ignoring case, against the label or the package name. For example, "craft"
    // matches the label "Minecraft", but with onlyFavorites on, that game is still dropped unless
    // its package is in state.favorites.
    val filtered = state.games.filter { g ->
        val q = query.isBlank() ||
            g.label.contains(query, true) ||
            g.packageName.contains(query, true)
        val fav = !onlyFavorites || g.packageName in state.favorites
        q && fav
    }

    Column(modifier = Modifier.padding(horizontal = 16.dp)) {
        SectionTitle("My Games", "Juegos instalados detectados en tu dispositivo")

        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Buscar juego...", color = textSecondary) },
            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null, tint = textSecondary) },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = textPrimary,
                unfocusedTextColor = textPrimary,
                focusedBorderColor = electricBlue,
                unfocusedBorderColor = textSecondary.copy(alpha = 0.4f)
            )
        )
        Spacer(Modifier.size(8.dp))

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            FilterPill("Todos", !onlyFavorites) { onlyFavorites = false }
            // The count is the size of the whole favorites set, not the number of favorites among
            // the installed games, so it can differ from the list shown after selecting this pill.
            FilterPill("Favoritos (${state.favorites.size})", onlyFavorites) { onlyFavorites = true }
            // This pill is never highlighted and changes no local state. The refreshed list
            // reaches this screen only through a new state.games.
            FilterPill("Actualizar", selected = false) { vm.refreshGames() }
        }
        Spacer(Modifier.size(10.dp))
        // The count is the full match count, even above the 80-row cap below. With 120 matches the
        // text reads "120 juegos" while only 80 rows are drawn.
        Text("${filtered.size} juegos", color = textSecondary, fontSize = 11.sp)

        Spacer(Modifier.size(8.dp))
        // The message tells apart an empty game list from a filter that excluded every game.
        if (filtered.isEmpty()) {
            BoosterCard {
                Text(
                    if (state.games.isEmpty()) "No se detectaron juegos instalados." else "Ningun juego coincide.",
                    color = textSecondary, fontSize = 12.sp
                )
            }
        } else {
            // Only the first 80 matches are drawn. These rows sit in a plain Column, so every one
            // of them is composed.
            filtered.take(80).forEach { app ->
                GameRow(
                    app = app,
                    favorite = app.packageName in state.favorites,
                    onLaunch = {
                        val act = context as? Activity
                        if (act != null) vm.runFreeAction(act) { vm.startSession(app) } else vm.startSession(app)
                    },
                    onFavorite = { vm.toggleFavorite(app) },
                    onSettings = { vm.openGameSettings(app) },
                )
            }
        }
        Spacer(Modifier.size(12.dp))
        NativeAdSlot()
        Spacer(Modifier.size(16.dp))
    }
}

@Composable
private fun FilterPill(label: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(if (selected) electricBlue.copy(alpha = 0.22f) else surfaceCard)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            label,
            color = if (selected) electricBlue else textSecondary,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
private fun GameRow(
    app: GameApp,
    favorite: Boolean,
    onLaunch: () -> Unit,
    onFavorite: () -> Unit,
    onSettings: () -> Unit,
) {
    val context = LocalContext.current
    // The remember is keyed by packageName, so the lookup runs again only when this row shows a
    // different package. runCatching turns a failed lookup, such as for an uninstalled package,
    // into null, and the row then shows the letter fallback.
    val icon = remember(app.packageName) {
        runCatching { context.packageManager.getApplicationIcon(app.packageName) }.getOrNull()
    }
    BoosterCard(Modifier.padding(vertical = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color.White.copy(alpha = 0.06f)),
                contentAlignment = Alignment.Center
            ) {
                if (icon != null) {
                    AndroidView(
                        factory = { ctx -> ImageView(ctx) },
                        // A reused row shows its own game's icon, not the one it was created with.
                        update = { it.setImageDrawable(icon) },
                        modifier = Modifier.size(38.dp)
                    )
                } else {
                    // take(1) on an empty label gives an empty string, so the box then stays
                    // blank.
                    Text(app.label.take(1).uppercase(), color = electricBlue, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the text column all the leftover width, so the three buttons keep
            // their size.
            Column(modifier = Modifier.weight(1f)) {
                Text(app.label, color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                // maxLines = 1 stops a long package name from making the row taller.
                Text(app.packageName, color = textSecondary, fontSize = 9.sp, maxLines = 1)
            }
            // The star only reflects the favorite flag passed in. After onFavorite, the icon
            // changes only when state.favorites is updated.
            IconButton(onClick = onFavorite) {
                Icon(
                    if (favorite) Icons.Filled.Star else Icons.Filled.StarBorder,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = if (favorite) proGold else textSecondary,
                )
            }
            IconButton(onClick = onSettings) {
                Text("⚙", fontSize = 14.sp, modifier = Modifier.size(28.dp), color = textSecondary)
            }
            // onLaunch is the lambda built in MyGamesSection, so this button goes through the
            // Activity check there.
            IconButton(onClick = onLaunch) {
                Text("▶", fontSize = 14.sp, modifier = Modifier.size(32.dp), color = electricBlue)
            }
        }
    }
}
