/*
 * Reads today's step, heart-rate and sleep data from Health Connect and stores summaries as
 * "health" events in the EventRepository. readAndRecord first checks that the SDK is available and
 * that every permission in PERMISSIONS is granted. It then runs the steps, heart-rate and sleep
 * readers one after another over a window from local midnight to now. Each reader queries one
 * record type, condenses the result into a map for repo.record, and logs and swallows its own
 * exceptions. hasPermissions and permissionContract let callers check for and request the
 * permissions beforehand.
 */
package com.gartaria.edge.service

import android.content.Context
import android.util.Log
import androidx.activity.result.contract.ActivityResultContract
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.gartaria.edge.data.EventRepository
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

class HealthReader(private val context: Context) {
    private val repo = EventRepository.getInstance(context)

    companion object {
        private const val TAG = "JinaHealth"

        // All three read permissions are required together; readAndRecord and hasPermissions both
        // treat a partial grant as no grant.
        val PERMISSIONS = setOf(
            HealthPermission.getReadPermission(StepsRecord::class),
            HealthPermission.getReadPermission(HeartRateRecord::class),
            HealthPermission.getReadPermission(SleepSessionRecord::class)
        )

        // The contract's input is the set of permissions to request and its output is the subset
        // the user granted.
        fun permissionContract(): ActivityResultContract<Set<String>, Set<String>> =
            PermissionController.createRequestPermissionResultContract()
    }

    suspend fun readAndRecord() {
        if (!isAvailable()) {
            Log.w(TAG, "Health Connect not available")
            return
        }

        val client = HealthConnectClient.getOrCreate(context)
        val granted = client.permissionController.getGrantedPermissions()

        // The log shows the set difference, so it names only the missing permissions.
        if (!granted.containsAll(PERMISSIONS)) {
            Log.w(TAG, "Health Connect permissions not granted. Missing: ${PERMISSIONS - granted}")
            return
        }

        // Midnight is computed in the device's zone, so at 14:30 local time the window runs from
        // 00:00 to 14:30 local.
        val todayStart = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant()
        val now = Instant.now()

        // Each reader catches its own exceptions, so a failed steps query still lets the
        // heart-rate and sleep reads run.
        readSteps(client, todayStart, now)
        readHeartRate(client, todayStart, now)
        readSleep(client, todayStart, now)
    }

    suspend fun hasPermissions(): Boolean {
        if (!isAvailable()) return false
        val client = HealthConnectClient.getOrCreate(context)
        val granted = client.permissionController.getGrantedPermissions()
        return granted.containsAll(PERMISSIONS)
    }

    private suspend fun readSteps(client: HealthConnectClient, start: Instant, end: Instant) {
        try {
            val response = client.readRecords(
                ReadRecordsRequest(
                    StepsRecord::class,
                    timeRangeFilter = TimeRangeFilter.between(start, end)
                )
            )
            // Counts are summed across every steps record in the window; a zero total, including
            // an empty result, writes nothing.
            val totalSteps = response.records.sumOf { it.count }
            if (totalSteps > 0) {
                repo.record("health", mapOf(
                    "metric" to "steps",
                    "value" to totalSteps,
                    "source" to "health_connect",
                    "date" to LocalDate.now().toString()
                ))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to read steps", e)
        }
    }

    private suspend fun readHeartRate(client: HealthConnectClient, start: Instant, end: Instant) {
        try {
            val response = client.readRecords(
                ReadRecordsRequest(
                    HeartRateRecord::class,
                    timeRangeFilter = TimeRangeFilter.between(start, end)
                )
            )
            // Samples from all heart-rate records are pooled before the stats are taken, so the
            // average weights each sample equally rather than each record.
            val samples = response.records.flatMap { it.samples }
            if (samples.isNotEmpty()) {
                // The average is truncated by toInt below, so samples of 72, 75 and 80 bpm (mean
                // 75.67) are stored as 75.
                val avg = samples.map { it.beatsPerMinute }.average()
                val min = samples.minOf { it.beatsPerMinute }
                val max = samples.maxOf { it.beatsPerMinute }
                repo.record("health", mapOf(
                    "metric" to "heart_rate",
                    "avg" to avg.toInt(),
                    "min" to min,
                    "max" to max,
                    "samples" to samples.size,
                    "source" to "health_connect"
                ))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to read heart rate", e)
        }
    }

    private suspend fun readSleep(client: HealthConnectClient, start: Instant, end: Instant) {
        try {
            val sleepStart = start.minusSeconds(24 * 60 * 60) // one day before the range start, to include last night
            val response = client.readRecords(
                ReadRecordsRequest(
                    SleepSessionRecord::class,
                    timeRangeFilter = TimeRangeFilter.between(sleepStart, end)
                )
            )
            // Every session overlapping the widened window is written as its own event on each
            // call.
            for (session in response.records) {
                // The duration is whole minutes, truncated; a session from 23:10 to 06:40 gives
                // 450.
                val durationMin = Duration.between(session.startTime, session.endTime).toMinutes()
                repo.record("health", mapOf(
                    "metric" to "sleep",
                    "duration_minutes" to durationMin,
                    "start" to session.startTime.toString(),
                    "end" to session.endTime.toString(),
                    "source" to "health_connect"
                ))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to read sleep", e)
        }
    }

    /**
     * Any SDK status other than SDK_AVAILABLE counts as unavailable.
     */
    fun isAvailable(): Boolean {
        return HealthConnectClient.getSdkStatus(context) ==
            HealthConnectClient.SDK_AVAILABLE
    }
}
