/*
 * Holds one reading of device memory, storage, battery and hardware details, with RAM in megabytes
 * and storage in gigabytes.
 */
package com.evtalin.core.model

data class DeviceSnapshot(
    val totalRamMb: Long,
    val availableRamMb: Long,
    val thresholdMb: Long,
    val usedRamPercent: Int,
    val storageTotalGb: Double,
    val storageFreeGb: Double,
    val storageUsedPercent: Int,
    val batteryPercent: Int,
    val isCharging: Boolean,
    val batteryTemperatureC: Float,
    val cpuCores: Int,
    val deviceModel: String,
    val androidVersion: String
)
