package com.gartaria.edge.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.media.MediaRecorder
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.gartaria.edge.data.EventRepository
import com.gartaria.edge.data.PrefsManager
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.first
import java.io.File
import kotlin.coroutines.resume

/**
 * One foreground service for the video, audio-only and photo modes: captures once on start, then
 * every INTERVAL_MS, whatever the current settings ask for.
 */
@Suppress("DEPRECATION")
class CameraLifelogService : Service() {
    private val scope = MainScope()
    private var camera: Camera? = null
    private var recorder: MediaRecorder? = null

    companion object {
        private const val TAG = "CameraLifelog"
        private const val INTERVAL_MS = 5 * 60 * 1000L
        private const val CLIP_MS = 10 * 1000L

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, CameraLifelogService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, CameraLifelogService::class.java))
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        startCaptureForeground(1, "Lifelog capture running",
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        scope.launch {
            while (true) {
                try {
                    capture()
                } catch (e: Exception) {
                    Log.w(TAG, "Capture failed", e)
                    release()
                }
                delay(INTERVAL_MS)
            }
        }
    }

    override fun onDestroy() {
        scope.cancel()
        release()
        super.onDestroy()
    }

    private suspend fun capture() {
        val prefs = PrefsManager(this)
        if (prefs.isPrivacyMode()) return
        val settings = prefs.captureSettings.first()
        if (settings.photo) takePhoto()
        if (settings.video) recordClip("video") else if (settings.audioOnly) recordClip("audio")
    }

    private fun openCamera(): Camera = camera ?: Camera.open().also {
        camera = it
        it.setPreviewTexture(SurfaceTexture(0))
    }

    // Waits for the picture and frees the camera, so a video clip after it can open it again.
    private suspend fun takePhoto() {
        val jpeg = suspendCancellableCoroutine { cont ->
            openCamera().apply { startPreview() }.takePicture(null, null) { data, _ -> cont.resume(data) }
        }
        release()
        saved("photo", newFile("photo", "jpg").apply { writeBytes(jpeg ?: ByteArray(0)) })
    }

    private suspend fun recordClip(mode: String) {
        val video = mode == "video"
        val file = newFile(mode, "mp4")
        val r = MediaRecorder().apply {
            recorder = this
            if (video) {
                setCamera(openCamera().apply { unlock() })
                setVideoSource(MediaRecorder.VideoSource.CAMERA)
            }
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            if (video) setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            setOutputFile(file.path)
            prepare()
            start()
        }
        delay(CLIP_MS)
        r.stop()
        // The camera goes too, unlocked as it is; the next capture opens it again.
        release()
        saved(mode, file)
    }

    private fun newFile(mode: String, ext: String) =
        File(filesDir, "lifelog").apply { mkdirs() }.resolve("${mode}_${System.currentTimeMillis()}.$ext")

    private suspend fun saved(mode: String, file: File) {
        EventRepository.getInstance(this).record("capture", mapOf("mode" to mode, "file" to file.path))
    }

    private fun release() {
        recorder?.release()
        recorder = null
        camera?.release()
        camera = null
    }
}

/** Shows the ongoing notification on GartaRiaApp's capture channel and enters the foreground. */
internal fun Service.startCaptureForeground(id: Int, text: String, type: Int) {
    val notification = NotificationCompat.Builder(this, "gartaria_capture")
        .setSmallIcon(android.R.drawable.ic_menu_camera)
        .setContentTitle("GartaRia Edge")
        .setContentText(text)
        .setOngoing(true)
        .build()
    ServiceCompat.startForeground(this, id, notification, type)
}
