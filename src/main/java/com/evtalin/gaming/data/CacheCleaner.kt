/*
 * Registers a daily WorkManager job that runs CacheCleanerWorker only while the battery is not
 * low.
 */
package com.evtalin.gaming.data

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Programa limpiezas periódicas de la caché propia de la app.
 */
object CacheCleaner {

    private const val WORK_NAME = "evtalin_own_cache_cleanup"

    fun schedule(context: Context) {
        val constraints = Constraints.Builder()
            .setRequiresBatteryNotLow(true)
            .build()

        val request = PeriodicWorkRequest.Builder(CacheCleanerWorker::class.java, 1, TimeUnit.DAYS)
            .setConstraints(constraints)
            .build()

        // KEEP leaves an already enqueued job with this name untouched, so repeated calls do not
        // restart the daily period; runCatching discards any failure.
        runCatching {
        WorkManager.getInstance(context.applicationContext)
            .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }
}
