/*
 * Keeps a rolling history of device samples, mirrored in a StateFlow and in SharedPreferences as
 * one comma-separated line per sample. load fills the flow at construction, add appends a sample
 * and persists it, and clear empties both.
 */
package com.evtalin.gaming.data

import android.content.Context
import android.content.SharedPreferences
import com.evtalin.core.model.DeviceSnapshot
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AnalyticsStore(context: Context) {

    private val prefs = context.getSharedPreferences("evtalin_analytics", Context.MODE_PRIVATE)
    /**
     * prefs must be declared above this line, because load reads it during initialization.
     */
    private val _samples = MutableStateFlow(load())
    val samples: StateFlow<List<AnalyticsSample>> = _samples.asStateFlow()

    fun add(snapshot: DeviceSnapshot) {
        val sample = AnalyticsSample(
            at = System.currentTimeMillis(),
            ramUsedPercent = snapshot.usedRamPercent,
            storageUsedPercent = snapshot.storageUsedPercent,
            batteryPercent = snapshot.batteryPercent,
            temperatureC = snapshot.batteryTemperatureC
        )
        // With 240 samples held, appending gives 241 and takeLast drops the oldest, keeping 240.
        val next = (_samples.value + sample).takeLast(MAX)
        _samples.value = next
        persist(next)
    }

    fun clear() {
        _samples.value = emptyList()
        prefs.edit().remove(KEY).apply()
    }

    private fun load(): List<AnalyticsSample> {
        val raw = prefs.getString(KEY, null) ?: return emptyList()
        return raw.lineSequence().mapNotNull { line ->
            val p = line.split(',')
            // Lines without exactly five fields, or with numbers that fail to parse, are skipped
            // and disappear at the next persist.
            if (p.size != 5) return@mapNotNull null
            runCatching {
                AnalyticsSample(p[0].toLong(), p[1].toInt(), p[2].toInt(), p[3].toInt(), p[4].toFloat())
            }.getOrNull()
        }.toList()
    }

    private fun persist(samples: List<AnalyticsSample>) {
        // The field order here must match the indices that load parses.
        val raw = samples.joinToString("\n") {
            "${it.at},${it.ramUsedPercent},${it.storageUsedPercent},${it.batteryPercent},${it.temperatureC}"
        }
        prefs.edit().putString(KEY, raw).apply()
    }

    private companion object {
        const val MAX = 240
        const val KEY = "samples"
    }
}
