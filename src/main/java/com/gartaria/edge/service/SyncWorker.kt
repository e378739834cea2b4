package com.gartaria.edge.service

import android.content.Context
import androidx.work.*
import com.gartaria.edge.data.EventRepository
import com.gartaria.edge.data.PrefsManager
import kotlinx.coroutines.flow.first
import java.util.concurrent.TimeUnit

/** Reads Health Connect when health capture is on, then sends the pending events. */
class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    companion object {
        const val WORK_NAME = "gartaria_sync"

        fun schedule(context: Context) {
            // The startup provider that would initialize WorkManager is not merged in.
            if (!WorkManager.isInitialized()) WorkManager.initialize(context, Configuration.Builder().build())
            val request = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }

    override suspend fun doWork(): Result {
        val prefs = PrefsManager(applicationContext)
        if (!prefs.isPrivacyMode() && prefs.captureSettings.first().health) {
            HealthReader(applicationContext).readAndRecord()
        }
        EventRepository.getInstance(applicationContext).sync()
        return Result.success()
    }
}
