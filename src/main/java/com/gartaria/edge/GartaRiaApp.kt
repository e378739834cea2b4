package com.gartaria.edge

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.util.Log
import com.gartaria.edge.data.PrefsManager
import com.gartaria.edge.service.CameraLifelogService
import com.gartaria.edge.service.ScreenStateMonitor
import com.gartaria.edge.service.ShakeDetectorService
import com.gartaria.edge.service.SyncWorker
import com.gartaria.edge.service.WakeWordService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class GartaRiaApp : Application() {
    override fun onCreate() {
        super.onCreate()
        setupCrashLogger()
        createNotificationChannels()

        // 화면 ON/OFF 감지용 모니터 설치.
        ScreenStateMonitor.install(applicationContext)

        // 동기화 작업 예약.
        SyncWorker.schedule(this)

        // 저장된 captureSettings를 읽어 켜져있던 서비스를 다시 시작.
        restoreServices()
    }

    private fun restoreServices() {
        // IO 스레드에서 prefs 읽기
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Gives startup three seconds before services are restarted from saved settings;
                // any exception in this block is only logged, so a failed restore never crashes
                // the app.
                delay(3000)
                val prefs = PrefsManager(applicationContext)
                val settings = prefs.captureSettings.first()
                // Privacy mode takes precedence over every saved setting: nothing is restarted
                // while it is on, even if capture flags are set.
                if (prefs.isPrivacyMode()) {
                    Log.i(TAG, "Privacy mode ON, skipping service restore")
                    return@launch
                }
                // 퍼미션 사전 확인
                if (settings.video || settings.audioOnly || settings.photo) {
                    val hasCamera = checkSelfPermission(android.Manifest.permission.CAMERA) == android.content.pm.PackageManager.PERMISSION_GRANTED
                    val hasMic = checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == android.content.pm.PackageManager.PERMISSION_GRANTED
                    // One service covers three modes, started if any enabled mode has its
                    // permissions: video needs camera and mic, audio-only needs mic, photo needs
                    // camera.
                    if ((settings.video && hasCamera && hasMic) ||
                        (settings.audioOnly && hasMic) ||
                        (settings.photo && hasCamera)) {
                        Log.i(TAG, "Restoring CameraLifelogService")
                        CameraLifelogService.start(applicationContext)
                    } else {
                        Log.w(TAG, "Skipping CameraLifelogService — permissions not granted")
                    }
                }
                if (settings.wakeWord) {
                    if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                        Log.i(TAG, "Restoring WakeWordService")
                        WakeWordService.start(applicationContext)
                    } else {
                        Log.w(TAG, "Skipping WakeWordService — mic permission not granted")
                    }
                }
                // Shake detection is restarted without a permission check, unlike the camera and
                // wake-word services.
                if (settings.shake) {
                    Log.i(TAG, "Restoring ShakeDetectorService")
                    ShakeDetectorService.start(applicationContext)
                }
            } catch (e: Exception) {
                Log.w(TAG, "Service restore failed", e)
            }
        }
    }

    private fun setupCrashLogger() {
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        // Replaces the process-wide handler; the previous one is kept so the normal crash flow
        // still runs after the log is written.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                val crashDir = java.io.File(filesDir, "crash_logs")
                crashDir.mkdirs()
                // Max 10 files
                val files = crashDir.listFiles()?.sortedBy { it.lastModified() } ?: emptyList()
                if (files.size > 10) { files.take(files.size - 10).forEach { it.delete() } }
                // Second-level timestamp, so two crashes within the same second write to the same
                // file name and the later report replaces the earlier.
                val ts = java.text.SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.getDefault()).format(java.util.Date())
                val file = java.io.File(crashDir, "crash_$ts.txt")
                val sb = StringBuilder()
                sb.appendLine("=== JINA BOX Crash Report ===")
                sb.appendLine("Time: $ts")
                sb.appendLine("Thread: ${thread.name}")
                sb.appendLine("Exception: ${throwable.javaClass.name}")
                sb.appendLine("Message: ${throwable.message}")
                sb.appendLine()
                sb.appendLine("=== Stack Trace ===")
                val sw = java.io.StringWriter()
                throwable.printStackTrace(java.io.PrintWriter(sw))
                sb.appendLine(sw.toString())
                sb.appendLine()
                sb.appendLine("=== Device Info ===")
                sb.appendLine("Model: ${android.os.Build.MODEL}")
                sb.appendLine("SDK: ${android.os.Build.VERSION.SDK_INT}")
                sb.appendLine("App: ${packageName}")
                file.writeText(sb.toString())
                Log.e(TAG, "Crash log saved: ${file.absolutePath}")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to save crash log", e)
            }
            // Runs whether or not saving succeeded; if no previous handler was set, nothing
            // further happens here.
            defaultHandler?.uncaughtException(thread, throwable)
        }
        Log.i(TAG, "Crash logger installed")
    }

    private fun createNotificationChannels() {
        // Creating a channel that already exists is allowed, so running this on every launch is
        // fine. Later edits to name or importance may not reach devices that already have the
        // channel.
        val manager = getSystemService(NotificationManager::class.java)
        val syncChannel = NotificationChannel(
            "gartaria_sync", "데이터 동기화", NotificationManager.IMPORTANCE_LOW
        ).apply { description = "서버로 데이터 전송 상태" }
        manager.createNotificationChannel(syncChannel)

        val captureChannel = NotificationChannel(
            "gartaria_capture", "화면 캡처", NotificationManager.IMPORTANCE_LOW
        ).apply { description = "화면 캡처 실행 상태" }
        manager.createNotificationChannel(captureChannel)

        // Default importance, unlike the low-importance sync and capture channels, so briefing
        // notifications are more prominent.
        val briefingChannel = NotificationChannel(
            "gartaria_briefing", "지나 브리핑", NotificationManager.IMPORTANCE_DEFAULT
        ).apply { description = "아침 브리핑·리마인드 등 브레인의 선제 알림" }
        manager.createNotificationChannel(briefingChannel)
    }

    companion object {
        private const val TAG = "GartaRiaApp"
    }
}
