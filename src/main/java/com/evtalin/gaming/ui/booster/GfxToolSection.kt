package com.evtalin.gaming.ui.booster

import android.app.Activity
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.evtalin.gaming.data.AaMode
import com.evtalin.gaming.data.DisplayState
import com.evtalin.gaming.data.QualityLevel
import com.evtalin.gaming.data.ResolutionMode
import com.evtalin.gaming.data.TextureLevel
import com.evtalin.gaming.ui.MainUiState
import com.evtalin.gaming.ui.MainViewModel
import com.evtalin.gaming.ui.electricBlue
import com.evtalin.gaming.ui.navy700
import com.evtalin.gaming.ui.proGold
import com.evtalin.gaming.ui.successGreen
import com.evtalin.gaming.ui.textPrimary
import com.evtalin.gaming.ui.textSecondary

internal val FPS_OPTIONS = listOf(30, 45, 60, 90, 120, 0)
private val TOOLS = listOf(
    "compat" to "Compatibilidad", "device" to "Dispositivo", "processes" to "Procesos", "cache" to "Caché",
    "permissions" to "Permisos", "changelog" to "Cambios", "shizuku" to "Estado Shizuku",
)

/**
 * GFX Tool: estado de Shizuku, pantalla actual, perfiles y editor del juego seleccionado,
 * restauración, copia de perfiles, herramientas y HUD.
 */
@Composable
fun GfxToolSection(state: MainUiState, vm: MainViewModel) {
    val context = LocalContext.current
    val activity = context as Activity
    Column(modifier = Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SectionTitle("GFX Tool", "Resolución, DPI y perfiles de ${vm.selectedGame()?.label ?: "ningún juego"}")

        BoosterCard {
            Text("Shizuku", color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(
                when {
                    state.shizukuGrantedState -> "Concedido: se aplican resolución, DPI y ajustes del sistema."
                    state.shizukuBinder -> "Servicio activo, falta autorizar a EVTALIN."
                    state.shizukuInstalled -> "Instalado, pero el servicio no está iniciado."
                    else -> "No instalado: solo se guardan los perfiles."
                },
                color = if (state.shizukuGrantedState) successGreen else textSecondary,
                fontSize = 11.sp
            )
            Row {
                TextButton(onClick = RequestShizukuPermissionAction(vm), content = GfxToolSectionTexts.authorizeShizukuButtonText)
                TextButton(onClick = OpenShizukuAction(context, activity), content = GfxToolSectionTexts.openShizukuButtonText)
                TextButton(onClick = OpenShizukuDownloadAction(this, activity), content = GfxToolSectionTexts.installShizukuButtonText)
            }
            // Re-read when the permission changes, since wm size / wm density need it, and after an
            // apply or a restore.
            val display by produceState<DisplayState?>(null, state.shizukuGrantedState, state.gfxApplyLines, state.toolLines) {
                value = CurrentDisplayQuery(vm, activity)(this)
            }
            display?.let {
                Text(
                    "Pantalla actual: ${it.size} · ${it.density}${if (it.override) " (modificada)" else ""}",
                    color = textPrimary, fontSize = 11.sp
                )
            }
        }

        BoosterCard {
            Text("Perfiles", color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Pills(vm.gfxTool().profiles.map { it.label }, vm.gfxTool().profiles.indexOfFirst { it.key == state.gfxProfileKey }) {
                vm.setGfxProfile(vm.gfxTool().profiles[it].key)
            }
            if (state.gfxProfileKey == "CUSTOM") Text("Perfil personalizado", color = proGold, fontSize = 11.sp)
        }

        GfxEditor(state, vm)

        BoosterCard { GfxToolSectionTexts.resolutionNoticeText() }

        GradientButton("Restaurar pantalla", { vm.restoreDisplay(activity) }, enabled = !state.toolBusy)
        (state.gfxApplyLines + state.gfxSavedOnly.map { "Solo guardado: $it" }).forEach {
            Text(it, color = textSecondary, fontSize = 10.sp)
        }

        BoosterCard {
            Text("Copia de perfiles", color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            var backupText by remember { mutableStateOf("") }
            OutlinedTextField(
                value = backupText,
                onValueChange = { backupText = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = GfxToolSectionTexts.backupPlaceholder
            )
            Row {
                TextButton(onClick = { vm.runTool("backup", activity) }, content = GfxToolSectionTexts.backupButtonText)
                TextButton(onClick = { vm.importBackup(backupText, activity) }, content = GfxToolSectionTexts.restoreBackupButtonText)
            }
        }

        BoosterCard {
            Text("Herramientas", color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Pills(TOOLS.map { it.second }, -1) { vm.runTool(TOOLS[it].first, activity) }
            if (state.toolBusy) LinearProgressIndicator(Modifier.fillMaxWidth())
            state.toolTitle?.let { Text(it, color = electricBlue, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
            state.toolLines.forEach { Text(it, color = textSecondary, fontSize = 10.sp) }
        }

        BoosterCard {
            Text("HUD de rendimiento", color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text("RAM, batería y temperatura sobre el juego. Necesita \"Mostrar sobre otras apps\".", color = textSecondary, fontSize = 11.sp)
            Spacer(Modifier.height(6.dp))
            // Re-read on resume, so a permission granted in its settings screen shows on return.
            var canDrawOverlays by remember { mutableStateOf(Settings.canDrawOverlays(context)) }
            LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { canDrawOverlays = Settings.canDrawOverlays(context) }
            when {
                state.hudRunning -> GradientButton("Detener HUD", { vm.stopHud() })
                canDrawOverlays -> GradientButton("Iniciar HUD", startHudAction(vm))
                else -> GradientButton("Permitir mostrar sobre otras apps", { vm.openOverlaySettings() })
            }
        }
    }
}

/** Editor del GfxConfig del juego seleccionado; cada cambio se guarda como CUSTOM. */
@Composable
private fun GfxEditor(state: MainUiState, vm: MainViewModel) {
    val cfg = state.gfxConfig
    BoosterCard {
        Text("Editor", color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Label("Resolución")
        Pills(ResolutionMode.values().map { it.label }, cfg.resolution.ordinal) { vm.updateGfxConfig(ResolutionModeUpdate(it)) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            NumberField("Ancho", cfg.customWidth, Modifier.weight(1f)) { vm.updateGfxConfig(WidthUpdate(it)) }
            NumberField("Alto", cfg.customHeight, Modifier.weight(1f)) { vm.updateGfxConfig(HeightUpdate(it)) }
            NumberField("DPI (0 = conservar)", cfg.dpi, Modifier.weight(1f)) { vm.updateGfxConfig(DpiUpdate(it)) }
        }
        Label("Calidad")
        Pills(QualityLevel.values().map { it.label }, cfg.quality.ordinal) { vm.updateGfxConfig(QualityLevelUpdate(it)) }
        Label("Texturas")
        Pills(TextureLevel.values().map { it.label }, cfg.textures.ordinal) { vm.updateGfxConfig(TextureLevelUpdate(it)) }
        Label("Antialias")
        Pills(AaMode.values().map { it.label }, cfg.antiAliasing.ordinal) { vm.updateGfxConfig(AaModeUpdate(it)) }
        Label("Límite de FPS")
        Pills(FPS_OPTIONS.map { if (it == 0) "Sin límite" else "$it" }, FPS_OPTIONS.indexOf(cfg.fpsCap)) {
            vm.updateGfxConfig(FpsLimitUpdate(it))
        }
        Label("Escala de render: ${cfg.renderScale}%")
        Slider(cfg.renderScale.toFloat(), { vm.updateGfxConfig(RenderScaleUpdate(it)) }, valueRange = 50f..100f)
        Label("Escala de animación: ${"%.2f".format(cfg.animationScale)}")
        Slider(cfg.animationScale, { vm.updateGfxConfig(AnimationScaleUpdate(it)) }, valueRange = 0f..1f)
        Toggle("Sombras", cfg.shadows) { vm.updateGfxConfig(ShadowsUpdate(it)) }
        Toggle("Bloom", cfg.bloom) { vm.updateGfxConfig(BloomUpdate(it)) }
        Toggle("VSync", cfg.vsync) { vm.updateGfxConfig(VsyncUpdate(it)) }
        Toggle("Reflejos", cfg.reflections) { vm.updateGfxConfig(ReflectionsUpdate(it)) }
        Toggle("Render GPU", cfg.gpuRender) { vm.updateGfxConfig(GpuRenderUpdate(it)) }
    }
}

@Composable
private fun Label(text: String) {
    Text(text, color = textSecondary, fontSize = 11.sp, modifier = Modifier.padding(top = 6.dp))
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Pills(labels: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        labels.forEachIndexed { i, label ->
            Text(
                label,
                color = if (i == selected) textPrimary else textSecondary,
                fontSize = 11.sp,
                fontWeight = if (i == selected) FontWeight.Bold else FontWeight.Normal,
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (i == selected) electricBlue.copy(alpha = 0.35f) else navy700)
                    .clickable { onSelect(i) }
                    .padding(horizontal = 10.dp, vertical = 6.dp)
            )
        }
    }
}

@Composable
private fun NumberField(label: String, value: Int, modifier: Modifier, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value.toString(),
        onValueChange = onChange,
        modifier = modifier,
        label = { Text(label, fontSize = 10.sp) },
        singleLine = true
    )
}

@Composable
private fun Toggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = textPrimary, fontSize = 12.sp, modifier = Modifier.weight(1f))
        Switch(checked, onChange)
    }
}
