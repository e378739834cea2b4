package com.gartaria.edge.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.IBinder
import android.speech.*
import androidx.core.content.ContextCompat
import com.gartaria.edge.data.EventRepository
import kotlinx.coroutines.*

/** Listens through SpeechRecognizer, again after every result or error, for the wake word. */
class WakeWordService : Service(), RecognitionListener {
    private val scope = MainScope()
    private var recognizer: SpeechRecognizer? = null

    companion object {
        private const val WAKE_WORD = "지나"

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, WakeWordService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, WakeWordService::class.java))
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        startCaptureForeground(2, "Listening for the wake word", ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        recognizer = SpeechRecognizer.createSpeechRecognizer(this).apply { setRecognitionListener(this@WakeWordService) }
        listen()
    }

    override fun onDestroy() {
        recognizer?.destroy()
        recognizer = null
        scope.cancel()
        super.onDestroy()
    }

    private fun listen() {
        recognizer?.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ko-KR"))
    }

    override fun onResults(results: Bundle?) {
        val heard = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull { WAKE_WORD in it }
        if (heard != null) {
            scope.launch { EventRepository.getInstance(this@WakeWordService).record("wake_word", mapOf("text" to heard)) }
        }
        listen()
    }

    override fun onError(error: Int) = listen()
    override fun onReadyForSpeech(params: Bundle?) {}
    override fun onBeginningOfSpeech() {}
    override fun onRmsChanged(rmsdB: Float) {}
    override fun onBufferReceived(buffer: ByteArray?) {}
    override fun onEndOfSpeech() {}
    override fun onPartialResults(partialResults: Bundle?) {}
    override fun onEvent(eventType: Int, params: Bundle?) {}
}
