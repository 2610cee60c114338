/*
 * Stores per-package graphics settings in a private SharedPreferences file and pushes display and
 * render changes to the device. Each package has a "p_" key naming a preset, BALANCED by default,
 * and an optional "cfg_" key holding an encoded GfxConfig that takes priority over the preset.
 * apply sends size, density, animation and GPU-rendering commands through ShizukuBridge shell
 * calls, asks the activity window for a refresh mode, and saves the config as CUSTOM. Before its
 * first display change it records the original size, density and GPU flag. restoreDisplay undoes
 * the changes, and two flags decide when restoreOnBoot or consumePendingBootRestore run it again.
 */
package com.evtalin.gaming.data

import android.app.Activity
import android.content.Context
import android.os.Build
import android.view.Display
import android.view.WindowManager
import kotlin.math.max
import kotlin.math.roundToInt

/** Aplicación, persistencia, backup e importación de optimizaciones gráficas. */
class GfxTool(private val context: Context) {
    private val prefs = context.getSharedPreferences("evtalin_gfx", Context.MODE_PRIVATE)
    val profiles: List<GfxPreset> = GfxPresets.all

    fun profile(key: String): GfxPreset = GfxPresets.get(key)

    /**
     * A package with no entry reads as the BALANCED preset key; the elvis only covers the nullable
     * return type of getString.
     */
    fun savedKey(packageName: String): String = prefs.getString("p_$packageName", "BALANCED") ?: "BALANCED"

    fun save(packageName: String, key: String) {
        prefs.edit().putString("p_$packageName", key).apply()
    }

    /**
     * A stored custom config wins; when nothing is stored or decode yields null, the config of the
     * saved preset key is returned.
     */
    fun config(packageName: String): GfxConfig {
        val stored = GfxConfig.decode(prefs.getString("cfg_$packageName", null))
        return stored ?: profile(savedKey(packageName)).config
    }

    /**
     * Both keys go into one edit, so whenever a custom config exists the preset key reads CUSTOM.
     */
    fun saveConfig(packageName: String, config: GfxConfig) {
        prefs.edit()
            .putString("cfg_$packageName", config.encode())
            .putString("p_$packageName", "CUSTOM")
            .apply()
    }

    /**
     * Unlike restoreProfile, the preset key always falls back to BALANCED rather than to a key the
     * caller chooses.
     */
    fun resetConfig(packageName: String) {
        prefs.edit().remove("cfg_$packageName").putString("p_$packageName", "BALANCED").apply()
    }

    /** Elimina la configuración personalizada y vuelve al preset indicado. */
    fun restoreProfile(packageName: String, key: String) {
        prefs.edit()
            .remove("cfg_$packageName")
            .putString("p_$packageName", key)
            .apply()
    }

    /**
     * The result always starts with 0, which apply reads as no refresh request. A missing display
     * gives just [0], and an exception keeps whatever rates were collected before it. The linked
     * set drops repeats, so modes at 59.94 and 60.0 both yield a single 60.
     */
    fun refreshOptions(activity: Activity): List<Int> {
        val values = linkedSetOf<Int>()
        try {
            val display = display(activity) ?: return listOf(0)
            display.supportedModes.forEach {
                // Rates are rounded to the nearest multiple of 10, so 59.94 Hz becomes 60 and 120.0
                // Hz becomes 120. requestRefresh uses the same bucketing, so a listed value always
                // maps back to a mode.
                val hz = ((it.refreshRate / 10.0f).roundToInt()) * 10
                if (hz > 0) values.add(hz)
            }
        } catch (_: Throwable) {
        }
        return (listOf(0) + values.sorted()).distinct()
    }

    /** Lee tamaño y densidad actuales; con Shizuku los toma de wm size / wm density. */
    fun currentDisplay(activity: Activity): DisplayState {
        // The app's own display metrics are the starting values and are kept whenever the shell
        // output has no match; overridden is true only when the wm size text mentions Override.
        val metrics = context.resources.displayMetrics
        var size = "${metrics.widthPixels}x${metrics.heightPixels}"
        var density = "${metrics.densityDpi} dpi"
        var overridden = false
        if (ShizukuBridge.isGranted()) {
            val sizeText = ShizukuBridge.runShell("wm size").output
            val densityText = ShizukuBridge.runShell("wm density").output
            overridden = sizeText.contains("Override", ignoreCase = true)
            // wm prints the physical value first and an override after it: the last one is current.
            size = Regex("""(\d+)x(\d+)""").findAll(sizeText).lastOrNull()?.value ?: size
            density = Regex("""density:\s*(\d+)""").findAll(densityText).lastOrNull()?.let { "${it.groupValues[1]} dpi" } ?: density
        }
        return DisplayState(size, density, overridden)
    }

    /**
     * ok is false if any shell command failed. estado logs each command and refresh outcome.
     * cambios only describes the in-game settings, which are listed here and stored with the
     * config.
     */
    fun apply(
        activity: Activity,
        packageName: String,
        config: GfxConfig,
        useShizuku: Boolean
    ): GfxApplyResult {
        val estado = mutableListOf<String>()
        val cambios = mutableListOf<String>()
        var ok = true
        // Display and render commands run only when the caller asks for them and the bridge
        // reports permission; otherwise one hint line is logged and only the refresh request can
        // still happen.
        val canTools = useShizuku && ShizukuBridge.isGranted()

        if (canTools) {
            // The baseline is captured before any command, so restoreDisplay can report what the
            // device had first.
            rememberOriginalDisplay()
            val nativa = physicalSize()
            val target = when (config.resolution) {
                ResolutionMode.NATIVA -> nativa
                ResolutionMode.PERSONALIZADA -> if (config.customWidth > 0 && config.customHeight > 0) {
                    config.customWidth to config.customHeight
                } else null
                // The preset sizes keep the native aspect ratio, so P720 on a 1080x2400 panel
                // gives 720x1600.
                ResolutionMode.P720 -> sizeForShortSide(720, nativa.first, nativa.second)
                ResolutionMode.P1080 -> sizeForShortSide(1080, nativa.first, nativa.second)
                ResolutionMode.P1440 -> sizeForShortSide(1440, nativa.first, nativa.second)
            }
            var displayChanged = false
            // A null target (custom size with a zero or negative side) skips resizing. Native
            // resolution at 100% scale sends no size, but resets an override that an earlier apply
            // left.
            if (target != null && (config.resolution != ResolutionMode.NATIVA || config.renderScale != 100)) {
                // The render scale applies on top of the target size, so P720 at 75% on a
                // 1080x2400 panel sends 540x1200; even() then turns an odd result such as 1001
                // into 1000.
                val scale = config.renderScale / 100.0f
                val width = even((target.first * scale).roundToInt())
                val height = even((target.second * scale).roundToInt())
                // runCommand sits before && so every command still runs after an earlier failure,
                // while ok stays false once any of them fails.
                ok = runCommand("wm size ${width}x$height", estado) && ok
                displayChanged = true
            } else if (config.resolution == ResolutionMode.NATIVA && hasDisplayOverride()) {
                ok = runCommand("wm size reset", estado) && ok
            }
            // Density is sent only for values from 120 to 640 that differ from the physical
            // density, so 0 or an out-of-range value keeps the current DPI.
            if (config.dpi in 120..640 && config.dpi != currentDpiValue()) {
                ok = runCommand("wm density ${config.dpi}", estado) && ok
                displayChanged = true
            } else {
                estado.add("DPI conservado: ${currentDpiText()}")
            }
            // This flag lets restoreOnBoot know a size or density change may still be active.
            if (displayChanged) markOverrideActive()
            val scaleText = config.animationScale.toString()
            listOf(
                "settings put global window_animation_scale $scaleText",
                "settings put global transition_animation_scale $scaleText",
                "settings put global animator_duration_scale $scaleText",
                "settings put global force_gpu_rendering ${if (config.gpuRender) 1 else 0}"
            ).forEach { ok = runCommand(it, estado) && ok }
        } else {
            estado.add("Cambios de pantalla y render: autoriza Shizuku (sin root).")
        }

        // refreshHz takes precedence and fpsCap is the fallback, so refreshHz 0 with fpsCap 90
        // requests 90 Hz; both at 0 skip the request.
        val effectiveHz = config.refreshHz.takeIf { it > 0 } ?: config.fpsCap.takeIf { it > 0 }
        if (effectiveHz != null) {
            val done = requestRefresh(activity, effectiveHz)
            estado.add(
                if (done) "Refresco del panel solicitado: $effectiveHz Hz mientras EVTALIN esté visible."
                else "El panel no ofrece $effectiveHz Hz; se mantiene el modo actual."
            )
        }

        cambios += "Calidad ${config.quality.label}"
        cambios += "Sombras ${if (config.shadows) "activadas" else "desactivadas"}"
        cambios += "Texturas ${config.textures.label}"
        cambios += "Antialias ${config.antiAliasing.label}"
        cambios += "Bloom ${if (config.bloom) "activado" else "desactivado"}"
        cambios += "Reflexiones ${if (config.reflections) "activadas" else "desactivadas"}"
        cambios += "Límite ${if (config.fpsCap > 0) "${config.fpsCap} FPS" else "sin límite"}"
        // The config is saved and the package marked CUSTOM even when some commands failed.
        saveConfig(packageName, config)
        return GfxApplyResult(ok, estado, cambios)
    }

    /**
     * Reads the Physical size line rather than any override; without permission or a match it
     * falls back to the app's display metrics.
     */
    private fun physicalSize(): Pair<Int, Int> {
        if (ShizukuBridge.isGranted()) {
            Regex("""Physical size:\s*(\d+)x(\d+)""")
                .find(ShizukuBridge.runShell("wm size").output)
                ?.let { return it.groupValues[1].toInt() to it.groupValues[2].toInt() }
        }
        val metrics = context.resources.displayMetrics
        return metrics.widthPixels to metrics.heightPixels
    }

    /**
     * With the bridge it returns the physical density, so apply compares the requested DPI against
     * the panel's base value, not an active override.
     */
    fun currentDpiValue(): Int {
        if (ShizukuBridge.isGranted()) {
            val text = ShizukuBridge.runShell("wm density").output
            Regex("""Physical density:\s*(\d+)""").find(text)?.groupValues?.get(1)?.toIntOrNull()
                ?.let { return it }
        }
        return context.resources.displayMetrics.densityDpi
    }
    fun currentDpiText(): String = "${currentDpiValue()} dpi"

    /**
     * The input's shorter side becomes shortSide and the other side scales to match;
     * coerceAtLeast(1) keeps a zero side from dividing by zero.
     */
    private fun sizeForShortSide(shortSide: Int, width: Int, height: Int): Pair<Int, Int> =
        if (height >= width) {
            shortSide to (shortSide.toFloat() * height / width.coerceAtLeast(1)).roundToInt()
        } else {
            (shortSide.toFloat() * width / height.coerceAtLeast(1)).roundToInt() to shortSide
        }

    /**
     * Integer division rounds odd values down to even, with a floor of 2: 1001 gives 1000 and 1
     * gives 2.
     */
    private fun even(value: Int) = (max(2, value / 2 * 2))

    private fun runCommand(command: String, log: MutableList<String>): Boolean {
        val result = ShizukuBridge.runShell(command)
        // The label drops the command prefix, so "settings put global force_gpu_rendering 1" logs
        // as "force_gpu_rendering 1" and "wm size reset" logs as "size reset"; failure output is
        // cut to 60 characters.
        val label = command.substringAfter("put global ").substringAfter("wm ")
        log.add(if (result.ok) "Aplicado: $label" else "No se pudo aplicar: $label (${result.output.take(60)})")
        return result.ok
    }

    private fun rememberOriginalDisplay() {
        // The baseline is recorded only until both keys exist, so later applies never overwrite it
        // with values they already changed.
        if (prefs.contains("orig_size") && prefs.contains("orig_density")) return
        val sizeText = ShizukuBridge.runShell("wm size").output
        val densityText = ShizukuBridge.runShell("wm density").output
        // The original size is whatever follows the colon on the first line mentioning Physical.
        val originalSize = sizeText.lineSequence()
            .firstOrNull { it.contains("Physical", ignoreCase = true) }
            ?.substringAfter(":")?.trim().orEmpty()
        val originalDensity = Regex("""Physical density:\s*(\d+)""")
            .find(densityText)?.groupValues?.get(1).orEmpty()
        // Any answer other than 0 or 1, such as an unset setting, is recorded as 0.
        val originalGpu = ShizukuBridge.runShell("settings get global force_gpu_rendering").output
            .trim().takeIf { it in setOf("0", "1") } ?: "0"
        // A blank parse keeps any earlier stored value, and an existing orig_gpu always wins over
        // the new reading.
        prefs.edit()
            .putString("orig_size", originalSize.ifBlank { prefs.getString("orig_size", null) })
            .putString("orig_density", originalDensity.ifBlank { prefs.getString("orig_density", null) })
            .putString("orig_gpu", prefs.getString("orig_gpu", originalGpu))
            .apply()
    }

    private fun markOverrideActive() {
        prefs.edit().putBoolean("display_override_active", true).apply()
    }

    fun hasDisplayOverride(): Boolean = prefs.getBoolean("display_override_active", false)
    fun hasPendingBootRestore(): Boolean = prefs.getBoolean("pending_boot_restore", false)

    /**
     * Without permission nothing is changed; the pending flag is set so consumePendingBootRestore
     * can try again later.
     */
    fun restoreDisplay(): GfxApplyResult {
        val log = mutableListOf<String>()
        if (!ShizukuBridge.isGranted()) {
            prefs.edit().putBoolean("pending_boot_restore", true).apply()
            return GfxApplyResult(false, listOf("Autoriza Shizuku para restaurar la pantalla."))
        }
        val size = prefs.getString("orig_size", null)
        val density = prefs.getString("orig_density", null)
        if (!size.isNullOrBlank()) log += "Tamano original: $size"
        if (!density.isNullOrBlank()) log += "DPI original: $density dpi"
        // Size and density are reset to the system defaults and the stored originals are only
        // logged; animation scales return to 1.0 and GPU rendering to the recorded flag, or 0 if
        // none was recorded.
        var ok = runCommand("wm size reset", log)
        ok = runCommand("wm density reset", log) && ok
        listOf(
            "settings put global window_animation_scale 1.0",
            "settings put global transition_animation_scale 1.0",
            "settings put global animator_duration_scale 1.0",
            "settings put global force_gpu_rendering ${prefs.getString("orig_gpu", "0")}"
        ).forEach { ok = runCommand(it, log) && ok }
        // Flags are cleared only when every command worked, so a failed restore is tried again.
        if (ok) prefs.edit().putBoolean("display_override_active", false)
            .putBoolean("pending_boot_restore", false).apply()
        log += (if (ok) "Pantalla restaurada. " else "") + "DPI actual: ${currentDpiText()}"
        return GfxApplyResult(ok, log)
    }

    /**
     * This runs only after an apply has changed size or density and no successful restore has
     * cleared the flag.
     */
    fun restoreOnBoot() {
        if (!hasDisplayOverride()) return
        restoreDisplay()
    }

    fun consumePendingBootRestore(): GfxApplyResult? {
        if (!hasPendingBootRestore()) return null
        return restoreDisplay()
    }

    /**
     * Only preset and config entries are exported, one sorted key=value line each, for example
     * p_<package>=CUSTOM.
     */
    fun backup(): String = prefs.all
        .filterKeys { it.startsWith("cfg_") || it.startsWith("p_") }
        .toSortedMap()
        .map { "${it.key}=${it.value}" }
        .joinToString("\n")

    /**
     * Returns the number of accepted lines. limit = 2 keeps any '=' inside an encoded config
     * value, lines without '=' or with other prefixes are skipped, and existing keys are
     * overwritten while others are kept.
     */
    fun importBackup(text: String): Int {
        val editor = prefs.edit()
        var count = 0
        text.lineSequence().forEach {
            val parts = it.split("=", limit = 2)
            if (parts.size == 2 && (parts[0].startsWith("cfg_") ||
                    parts[0].startsWith("p_"))
            ) {
                editor.putString(parts[0], parts[1])
                count++
            }
        }
        editor.apply()
        return count
    }

    /**
     * API 30 and above uses the activity's display, older versions use the default display, and
     * any exception yields null.
     */
    private fun display(activity: Activity): Display? = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.display
        } else {
            @Suppress("DEPRECATION")
            (activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        }
    } catch (_: Throwable) { null }

    /**
     * Uses the same 10 Hz bucketing as refreshOptions and picks the first mode in that bucket. It
     * returns false when there is no display, no matching mode or an exception; the preference
     * only sets the activity window's attributes.
     */
    private fun requestRefresh(activity: Activity, hz: Int): Boolean = try {
        val current = display(activity)
        val mode = current?.supportedModes
            ?.firstOrNull { ((it.refreshRate / 10.0f).roundToInt()) * 10 == hz }
            ?: return false
        activity.window.attributes = activity.window.attributes.apply {
            preferredDisplayModeId = mode.modeId
        }
        true
    } catch (_: Throwable) { false }
}
