/*
 * Reads hardware and display facts from Android and turns them into a device tier with matching
 * frame-rate, render-scale and graphics suggestions. read() gathers RAM, core count, SoC, GLES
 * version and display metrics, and picks a tier from RAM and cores. It then maps that one tier
 * string to fps, resolution and graphics text through three when blocks, which must use the same
 * tier spellings. readRefreshRate supplies the refresh rate and falls back to 60 Hz.
 */
package com.evtalin.gaming.data

import android.app.ActivityManager
import android.content.Context
import android.os.Build

class DeviceCapabilitiesReader(private val context: Context) {

    fun read(): DeviceCapabilities {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }

        val cores = Runtime.getRuntime().availableProcessors()
        // totalMem is in bytes, so dividing by 1 MiB gives whole megabytes; 8,000,000,000 bytes
        // becomes 7629 MB.
        val ramMb = mi.totalMem / (1024 * 1024)
        val dm = context.resources.displayMetrics

        val refresh = readRefreshRate(dm)
        val soc = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            // ifBlank falls back to the hardware name when SOC_MODEL is empty.
            Build.SOC_MODEL.ifBlank { Build.HARDWARE }
        } else Build.HARDWARE

        // Any failure while reading the GLES version leaves "?" instead of stopping read().
        val gles = try {
            @Suppress("DEPRECATION")
            am.deviceConfigurationInfo.glEsVersion
        } catch (_: Throwable) { "?" }

        // Branches are checked top-down and the first match wins. Only the first two require 8
        // cores: a 5722 MB phone with 8 cores is MEDIO-ALTO, but the same RAM with 6 cores drops
        // to MEDIO.
        val tier = when {
            ramMb >= 7500 && cores >= 8 -> "ALTO"
            ramMb >= 5500 && cores >= 8 -> "MEDIO-ALTO"
            ramMb >= 3500 -> "MEDIO"
            else -> "BAJO"
        }
        val fps = when (tier) {
            "ALTO" -> 90
            "MEDIO-ALTO", "MEDIO" -> 60
            else -> 30
        }
        val res = when (tier) {
            "ALTO" -> "Nativa (100%)"
            "MEDIO-ALTO" -> "Alta (90%)"
            "MEDIO" -> "Media (80%)"
            else -> "Baja (70%)"
        }
        val gfx = when (tier) {
            "ALTO" -> "Calidad alta, sombras y antialias activados"
            "MEDIO-ALTO" -> "Calidad alta, sombras medias"
            "MEDIO" -> "Calidad media, sombras bajas"
            else -> "Calidad baja, sin sombras ni antialias"
        }

        // Each note is checked on its own, so a device can get none, some or all four.
        val notes = buildList {
            if (ramMb < 3500) add("Poca RAM: cierra apps en segundo plano antes de jugar.")
            if (cores < 8) add("Menos de 8 nucleos: evita juegos con muchos efectos.")
            // toInt truncates, so a 59.94 Hz panel prints as 59 Hz.
            if (refresh <= 60f) add("Pantalla de ${refresh.toInt()} Hz: no fuerces mas FPS de los que muestra.")
            if (android.os.Build.VERSION.SDK_INT < 31) add("Android antiguo: algunas APIs de rendimiento no estan disponibles.")
        }

        return DeviceCapabilities(
            model = "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
            soc = soc,
            android = android.os.Build.VERSION.RELEASE,
            sdk = android.os.Build.VERSION.SDK_INT,
            cores = cores,
            totalRamMb = ramMb,
            gles = gles,
            resolution = "${dm.widthPixels}x${dm.heightPixels}",
            refreshRate = refresh,
            densityDpi = dm.densityDpi,
            tier = tier,
            recommendedFps = fps,
            recommendedResolution = res,
            recommendedGraphics = gfx,
            notes = notes,
        )
    }

    @Suppress("DEPRECATION")
    private fun readRefreshRate(dm: android.util.DisplayMetrics): Float = try {
        val display = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            context.display
        } else {
            (context.getSystemService(Context.WINDOW_SERVICE) as android.view.WindowManager).defaultDisplay
        }
        // A null display or a non-positive rate gives 60, and any exception in the try also gives
        // 60.
        val r = display?.refreshRate ?: 60f
        if (r > 0f) r else 60f
    } catch (_: Exception) { 60f }
}
