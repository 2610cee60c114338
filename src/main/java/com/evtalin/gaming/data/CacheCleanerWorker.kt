/*
 * Each run clears the app's own caches through DeviceMetrics and reports success, including when
 * clearing throws.
 */
package com.evtalin.gaming.data

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class CacheCleanerWorker(
    appContext: Context,
    params: WorkerParameters
) : Worker(appContext, params) {

    override fun doWork(): Result {
        return try {
            DeviceMetrics(applicationContext).clearOwnCaches()
            Result.success()
        } catch (e: Exception) {
            Result.success()
        }
    }
}
