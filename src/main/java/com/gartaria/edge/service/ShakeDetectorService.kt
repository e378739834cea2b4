package com.gartaria.edge.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.hardware.*
import android.os.IBinder
import android.os.SystemClock
import com.gartaria.edge.data.EventRepository
import kotlinx.coroutines.*
import kotlin.math.sqrt

/** Records a shake when the accelerometer reads above THRESHOLD_G, at most once per INTERVAL_MS. */
class ShakeDetectorService : Service(), SensorEventListener {
    private val scope = MainScope()
    private var lastShake = -INTERVAL_MS

    companion object {
        private const val THRESHOLD_G = 2.5f
        private const val INTERVAL_MS = 1000L

        fun start(context: Context) {
            context.startService(Intent(context, ShakeDetectorService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, ShakeDetectorService::class.java))
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val sensors = getSystemService(SensorManager::class.java)
        sensors.registerListener(this, sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI)
    }

    override fun onDestroy() {
        getSystemService(SensorManager::class.java).unregisterListener(this)
        scope.cancel()
        super.onDestroy()
    }

    override fun onSensorChanged(event: SensorEvent) {
        val (x, y, z) = event.values
        val g = sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH
        val now = SystemClock.elapsedRealtime()
        if (g < THRESHOLD_G || now - lastShake < INTERVAL_MS) return
        lastShake = now
        scope.launch { EventRepository.getInstance(this@ShakeDetectorService).record("shake", mapOf("g" to g)) }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
