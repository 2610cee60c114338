/*
 * Takes a point-in-time snapshot of memory, internal storage, battery and device identity as a
 * DeviceSnapshot, and deletes the app's own cache files. snapshot() queries ActivityManager,
 * StatFs on the data directory and the sticky battery broadcast. It converts bytes with the shared
 * MB/GB constants and derives used percentages. clearOwnCaches() adds each top-level cache entry's
 * size through the sizeOf extension before deleting it.
 */
package com.evtalin.gaming.data

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import com.evtalin.core.model.DeviceSnapshot
import java.io.File

/**
 * Metricas reales del dispositivo y gestion de cache.
 *
 * Privacidad: NO lee datos de tercera partes, no borra cache que no sea propia.
 */
class DeviceMetrics(private val context: Context) {

    fun snapshot(): DeviceSnapshot {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo()
        am.getMemoryInfo(mi)

        // Almacenamiento interno
        val statFs = StatFs(Environment.getDataDirectory().path)
        val blockSize = statFs.blockSizeLong
        // Block counts times block size give bytes; availableBlocksLong counts only blocks usable
        // by apps.
        val totalStorage = statFs.blockCountLong * blockSize
        val freeStorage = statFs.availableBlocksLong * blockSize

        // Bateria
        val battery = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        // Registering a null receiver returns the last sticky battery intent without subscribing.
        // When no intent comes back, level becomes -1 and the percentage becomes 0.
        val level = battery?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = battery?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
        // Integer division truncates: level 45 of scale 50 gives 90, and level 67 of scale 200
        // gives 33.
        val batteryPct = if (level >= 0 && scale > 0) (level * 100 / scale) else 0
        val plugged = battery?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0
        // Any nonzero plug source counts as charging.
        val isCharging = plugged != 0
        val tempTenths = battery?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) ?: 0
        // Temperature arrives in tenths of a degree, so 315 becomes 31.5 °C; a missing extra gives
        // 0 °C.
        val temp = tempTenths / 10f

        val totalMb = mi.totalMem / MB
        val freeMb = mi.availMem / MB
        // With 8000 MB total and 2000 MB free, usage is 75. The result is clamped to 0..100, and a
        // zero total gives 0.
        val ramUsage = if (totalMb > 0) ((totalMb - freeMb) * 100 / totalMb).toInt().coerceIn(0, 100) else 0

        return DeviceSnapshot(
            totalRamMb = totalMb,
            availableRamMb = freeMb,
            storageTotalGb = totalStorage.toDouble() / GB,
            storageFreeGb = freeStorage.toDouble() / GB,
            thresholdMb = mi.threshold / MB,
            batteryPercent = batteryPct,
            isCharging = isCharging,
            batteryTemperatureC = temp,
            cpuCores = Runtime.getRuntime().availableProcessors(),
            deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
            androidVersion = Build.VERSION.RELEASE,
            usedRamPercent = ramUsage,
            storageUsedPercent = if (totalStorage > 0)
                ((totalStorage - freeStorage) * 100 / totalStorage).toInt().coerceIn(0, 100)
            else 0,
        )
    }

    /** Borra solo la cache propia de la app. Devuelve bytes liberados. */
    fun clearOwnCaches(): Long {
        var freed = 0L
        val targets = listOfNotNull(context.cacheDir, context.externalCacheDir)
        targets.forEach { dir ->
            dir.listFiles()?.forEach { f ->
                freed += f.sizeOf()
                // freed already includes this entry's size, and runCatching discards the delete
                // result. So bytes are counted even when deletion fails, and one failure does not
                // stop the loop.
                runCatching { if (f.isDirectory) f.deleteRecursively() else f.delete() }
            }
        }
        return freed
    }

    private fun File.sizeOf(): Long = when {
        // For a directory, only regular files at any depth are summed; the directories themselves
        // add nothing.
        isDirectory -> walkTopDown().filter { it.isFile }.map { it.length() }.sum()
        exists() -> length()
        else -> 0L
    }

    private companion object {
        /**
         * Units are binary: one GB here is 1,073,741,824 bytes.
         */
        const val MB = 1024L * 1024L
        const val GB = 1024L * 1024L * 1024L
    }
}
