package com.evtalin.gaming.ui.booster

import android.widget.Button
import android.widget.TextView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.evtalin.gaming.ui.BannerAdFactory
import com.evtalin.gaming.ui.BorderSoft
import com.evtalin.gaming.ui.MagentaGlow
import com.evtalin.gaming.ui.PanelGlow
import com.evtalin.gaming.ui.electricBlueDim
import com.evtalin.gaming.ui.magentaGlow
import com.evtalin.gaming.ui.navy700
import com.evtalin.gaming.ui.navy800
import com.evtalin.gaming.ui.surfaceCard
import com.evtalin.gaming.ui.textPrimary
import com.evtalin.gaming.ui.textSecondary
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.nativead.NativeAd

// Piezas comunes de las pantallas del booster.

val cardBorder = BorderSoft
val purpleGradient = Brush.linearGradient(listOf(electricBlueDim, PanelGlow, MagentaGlow))

/** Tarjeta oscura con borde; el contenido se apila en columna. */
@Composable
fun BoosterCard(
    modifier: Modifier = Modifier,
    borderColor: Color = cardBorder,
    content: @Composable ColumnScope.() -> Unit
) {
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(surfaceCard)
            .border(1.dp, borderColor, RoundedCornerShape(18.dp))
            .padding(14.dp),
        content = content
    )
}

/** Botón con degradado violeta; desactivado se ve plano y no responde. */
@Composable
fun GradientButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null
) {
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = 46.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(if (enabled) Brush.horizontalGradient(listOf(electricBlueDim, magentaGlow)) else SolidColor(navy700))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(18.dp), if (enabled) textPrimary else textSecondary)
            Spacer(Modifier.width(6.dp))
        }
        Text(text, color = if (enabled) textPrimary else textSecondary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun SectionTitle(title: String, subtitle: String? = null) {
    Column(Modifier.padding(vertical = 6.dp)) {
        Text(title, color = textPrimary, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
        if (subtitle != null) Text(subtitle, color = textSecondary, fontSize = 11.sp)
    }
}

/** Dato pequeño con icono: etiqueta arriba, valor debajo. */
@Composable
fun StatPill(icon: ImageVector, label: String, value: String, color: Color, modifier: Modifier = Modifier) {
    Row(
        modifier
            .clip(RoundedCornerShape(12.dp))
            .background(navy800)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, null, Modifier.size(16.dp), color)
        Spacer(Modifier.width(6.dp))
        Column {
            Text(label, color = textSecondary, fontSize = 9.sp)
            Text(value, color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/** Anuncio nativo de AdMob; no ocupa nada si los anuncios están apagados o no llega ninguno. */
@Composable
fun NativeAdSlot() {
    if (!LocalAdsEnabled.current) return
    val context = LocalContext.current
    val nativeAd = remember { mutableStateOf<NativeAd?>(null) }
    val failed = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        AdLoader.Builder(context, "ca-app-pub-0000000000000000/0000000000")
            .forNativeAd { nativeAd.value = it }
            .withAdListener(NativeAdLoadListener(nativeAd, failed))
            .build()
            .loadAd(AdRequest.Builder().build())
    }
    val ad = nativeAd.value ?: return
    DisposableEffect(ad) { NativeAdDisposer(this, ad) }
    AndroidView(factory = NativeAdViewFactory, modifier = Modifier.fillMaxWidth()) { view ->
        (view.headlineView as? TextView)?.text = ad.headline
        (view.bodyView as? TextView)?.text = ad.body
        (view.callToActionView as? Button)?.text = ad.callToAction
        view.setNativeAd(ad)
    }
}

@Composable
fun AdBannerSlot(visible: Boolean) {
    if (visible) AndroidView(factory = BannerAdFactory, modifier = Modifier.fillMaxWidth())
}

object ProFeatures {
    const val PRO_BENEFIT = "Sin anuncios: ni banners ni anuncios antes de cada acción"
    const val PRO_DETAIL = "Todo desbloqueado: RAM avanzado, limpieza profunda, batería PRO, Auto Boost y temas PRO"
}

@Composable
fun PremiumCloudSyncSection() {
    Text("Sincronización en la nube", color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    Text("No disponible todavía: guarda tus perfiles con la copia de seguridad del GFX Tool.", color = textSecondary, fontSize = 11.sp)
}
