package com.gartaria.edge

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.*
import android.content.*
import android.content.pm.PackageManager
import android.graphics.*
import android.hardware.*
import android.os.*
import android.speech.SpeechRecognizer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.*
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.testing.*
import androidx.test.core.app.*
import androidx.work.*
import androidx.work.testing.TestListenableWorkerBuilder
import com.gartaria.edge.data.*
import com.gartaria.edge.service.*
import com.gartaria.edge.stubs.GartaRiaServer
import com.gartaria.edge.ui.*
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.*
import java.io.File
import java.net.ServerSocket
import java.time.*
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** The app's settings and events live on across the tests of one JVM, so each test resets them. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val prefs get() = PrefsManager(app)
    val repo get() = EventRepository.getInstance(app)
    val startedService get() = shadowOf(app).nextStartedService?.component?.className
    val received = CopyOnWriteArrayList<String>()

    @Before
    fun resetStores() {
        runBlocking {
            prefs.setPrivacyMode(false)
            CaptureType.entries.forEach { prefs.setCaptureEnabled(it, false) }
            prefs.setServerUrl("")
        }
        repo.writableDatabase.delete("events", null, null)
    }

    fun events(type: String): List<JSONObject> =
        repo.readableDatabase.rawQuery("SELECT data FROM events WHERE type = ? ORDER BY id", arrayOf(type)).use { c ->
            List(c.count) { c.moveToNext(); JSONObject(c.getString(0)) }
        }

    fun startServer() = GartaRiaServer.start(0, received).also {
        runBlocking { prefs.setServerUrl("http://127.0.0.1:${it.address.port}") }
    }

    fun waitFor(condition: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(50)
        }
        fail("timed out")
    }

    fun settle() = repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
}

/** The start: the manifest's launcher intent, as Android sends it; a picture goes to target/dashboard.png. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start : AppTest() {
    @Test
    fun start() {
        ActivityScenario.launch<Activity>(app.packageManager.getLaunchIntentForPackage(app.packageName)).onActivity {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            val view = it.window.decorView
            val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(picture))
            File("target/dashboard.png").outputStream().use { out -> picture.compress(Bitmap.CompressFormat.PNG, 100, out) }
        }
    }
}

class GartaRiaAppTest : AppTest() {
    @Test
    fun startCreatesChannelsAndQueuesSync() {
        val channels = app.getSystemService(NotificationManager::class.java).notificationChannels.map { it.id }
        assertEquals(setOf("gartaria_sync", "gartaria_capture", "gartaria_briefing"), channels.toSet())
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork(SyncWorker.WORK_NAME).get().size)
    }

    @Test
    fun uncaughtExceptionLeavesCrashLog() {
        thread { throw IllegalStateException("boom") }.join()
        val log = File(app.filesDir, "crash_logs").listFiles()!!.single { it.name.startsWith("crash_") }
        assertTrue(log.readText().contains("java.lang.IllegalStateException"))
    }

    @Test
    fun restoreStartsCameraServiceWhenPermitted() {
        shadowOf(app).grantPermissions(CAMERA, RECORD_AUDIO)
        runBlocking { prefs.setCaptureEnabled(CaptureType.VIDEO, true) }
        waitFor { shadowOf(app).peekNextStartedService() != null }
        assertEquals(CameraLifelogService::class.java.name, startedService)
    }

    @Test
    fun restoreStartsNothingInPrivacyMode() {
        shadowOf(app).grantPermissions(CAMERA, RECORD_AUDIO)
        runBlocking { prefs.setCaptureEnabled(CaptureType.VIDEO, true); prefs.setPrivacyMode(true) }
        Thread.sleep(4000)
        assertNull(startedService)
    }

    @Test
    fun screenTurningOffAndOnIsRecorded() {
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        waitFor { events("screen").size == 1 }
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        waitFor { events("screen").size == 2 }
        assertEquals(listOf("off", "on"), events("screen").map { it.getString("state") })
    }
}

class SettingsAndSyncTest : AppTest() {
    @Test
    fun syncSendsPendingEventsOnce() = runBlocking {
        val server = startServer()
        repo.record("shake", mapOf("g" to 3))
        repo.record("screen", mapOf("state" to "on"))
        val status = mutableStateOf("")
        dashboardSyncEvents(repo, status)
        server.stop(0)
        assertEquals("Sent 2 events", status.value)
        val sent = JSONObject(received.single())
        assertEquals(PrefsManager(app).serverConfig.first().deviceId, sent.getString("deviceId"))
        assertEquals(2, sent.getJSONArray("events").length())
        dashboardSyncEvents(repo, status)
        assertEquals("No pending events", status.value)
    }

    @Test
    fun failedSyncKeepsEventsPending() = runBlocking {
        prefs.setServerUrl("http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
        repo.record("shake", mapOf("g" to 3))
        assertEquals(0, repo.sync())
        assertEquals(1, repo.pendingCount())
    }

    @Test
    fun privacyModeRecordsNothing() = runBlocking {
        prefs.setPrivacyMode(true)
        repo.record("shake", mapOf("g" to 3))
        assertEquals(0, repo.totalCount())
    }
}

/** Hands out connect-testing's fake in place of the Health Connect provider these machines lack. */
@Implements(className = "androidx.health.connect.client.HealthConnectClient\$Companion")
class ShadowHealthConnect {
    companion object {
        lateinit var client: FakeHealthConnectClient

        fun grant(permissions: Set<String>) {
            client = FakeHealthConnectClient(permissionController = FakePermissionController(false).apply { grantPermissions(permissions) })
        }
    }

    @Implementation
    fun getSdkStatus(context: Context, providerPackageName: String) = HealthConnectClient.SDK_AVAILABLE

    @Implementation
    fun getOrCreate(context: Context, providerPackageName: String): HealthConnectClient = client
}

@Config(shadows = [ShadowHealthConnect::class], instrumentedPackages = ["androidx.health.connect.client"])
class SyncWorkerTest : AppTest() {
    private fun runWorker(granted: Set<String>): ListenableWorker.Result = runBlocking {
        fun at(secondsAgo: Long) = Instant.now().minusSeconds(secondsAgo)
        ShadowHealthConnect.grant(granted)
        ShadowHealthConnect.client.insertRecords(listOf(
            StepsRecord(at(120), null, at(90), null, 100, Metadata.manualEntry()),
            StepsRecord(at(60), null, at(30), null, 250, Metadata.manualEntry()),
            HeartRateRecord(at(60), null, at(1), null,
                listOf(HeartRateRecord.Sample(at(50), 60), HeartRateRecord.Sample(at(10), 81)), Metadata.manualEntry()),
            SleepSessionRecord(at(8 * 3600), null, at(3600), null, Metadata.manualEntry())
        ))
        prefs.setCaptureEnabled(CaptureType.HEALTH, true)
        TestListenableWorkerBuilder<SyncWorker>(app).build().doWork()
    }

    @Test
    fun workerRecordsHealthThenSyncs() {
        val server = startServer()
        val result = runWorker(HealthReader.PERMISSIONS)
        server.stop(0)
        assertEquals(ListenableWorker.Result.success(), result)
        val health = events("health").associateBy { it.getString("metric") }
        assertEquals(350, health.getValue("steps").getInt("value"))
        assertEquals(listOf(70, 60, 81), listOf("avg", "min", "max").map { health.getValue("heart_rate").getInt(it) })
        assertEquals(420, health.getValue("sleep").getInt("duration_minutes"))
        runBlocking { assertEquals(0, repo.pendingCount()) }
    }

    @Test
    fun missingPermissionRecordsNoHealth() {
        runWorker(HealthReader.PERMISSIONS - HealthPermission.getReadPermission(SleepSessionRecord::class))
        assertEquals(0, events("health").size)
    }
}

@Config(shadows = [ShadowHealthConnect::class], instrumentedPackages = ["androidx.health.connect.client"])
class DashboardTest : AppTest() {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun toggleStarts(label: String, service: Class<*>?) {
        rule.onNodeWithText(label).performClick()
        rule.waitUntil { service == null || shadowOf(app).peekNextStartedService() != null }
        assertEquals(service?.name, startedService)
    }

    @Test
    fun rowsSwitchesAndServerField() {
        rule.onNodeWithText("Status").assertExists()
        rule.onNodeWithText("Pending Sync").assertExists()
        toggleStarts("Video", CameraLifelogService::class.java)
        toggleStarts("Wake word", WakeWordService::class.java)
        toggleStarts("Shake", ShakeDetectorService::class.java)
        toggleStarts("Screen capture", null)
        rule.waitUntil { runBlocking { prefs.captureSettings.first() } == CaptureSettings(true, wakeWord = true, shake = true, screenCapture = true) }
        rule.onNodeWithText("Server address").performTextInput("http://127.0.0.1:8080")
        rule.waitUntil { runBlocking { prefs.serverConfig.first().serverUrl } == "http://127.0.0.1:8080" }
        rule.onNodeWithText("사생활 모드 OFF").assertExists()
        rule.onAllNodes(isToggleable()).onFirst().performClick()
        rule.waitUntil { runBlocking { prefs.isPrivacyMode() } }
        rule.onNodeWithText("모든 수집이 일시정지되었습니다").assertExists()
    }

    @Test
    fun healthSwitchAsksForMissingPermissions() {
        ShadowHealthConnect.grant(emptySet())
        // MainActivity's own request has to be answered first: Android runs one at a time.
        val activity = shadowOf(rule.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        rule.onNodeWithText("Health").performClick()
        rule.waitUntil { activity.peekNextStartedActivityForResult() != null }
        val asked = activity.nextStartedActivityForResult.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)
        assertEquals(HealthReader.PERMISSIONS, asked!!.toSet())
        assertTrue(runBlocking { prefs.captureSettings.first().health })
    }
}

class CaptureServicesTest : AppTest() {
    @Test
    fun switchesTurnedOffStopTheirServices() = runBlocking {
        val on = mutableStateOf(CaptureSettings(video = true, wakeWord = true))
        dashboardSetVideo(prefs, app, on)
        dashboardSetWakeWord(prefs, app, on)
        val stopped = List(2) { shadowOf(app).nextStoppedService.component!!.className }
        assertEquals(listOf(CameraLifelogService::class.java.name, WakeWordService::class.java.name), stopped)
    }

    @Test
    fun cameraServiceRecordsPhotos() {
        runBlocking { prefs.setCaptureEnabled(CaptureType.PHOTO, true) }
        Robolectric.buildService(CameraLifelogService::class.java).create()
        waitFor { events("capture").isNotEmpty() }
        assertEquals("photo", events("capture").single().getString("mode"))
    }

    @Test
    fun wakeWordIsRecognized() {
        Robolectric.buildService(WakeWordService::class.java).create()
        settle()
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        for (heard in listOf("안녕하세요", "지나야 오늘 일정")) {
            recognizer.triggerOnResults(Bundle().apply {
                putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(heard))
            })
            settle()
        }
        assertEquals(listOf("지나야 오늘 일정"), events("wake_word").map { it.getString("text") })
    }

    @Test
    fun shakeRecordsStrongReadingsOncePerInterval() {
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        sensors.addSensor(accelerometer)
        Robolectric.buildService(ShakeDetectorService::class.java).create()
        for (g in listOf(1f, 3f, 3f)) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer,
                floatArrayOf(0f, 0f, g * SensorManager.GRAVITY_EARTH)).build())
        }
        settle()
        assertEquals(1, events("shake").size)
    }
}
