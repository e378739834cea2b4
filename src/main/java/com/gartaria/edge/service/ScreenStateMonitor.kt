package com.gartaria.edge.service

import android.content.*
import com.gartaria.edge.data.EventRepository
import kotlinx.coroutines.*

/** Records screen on and off; those broadcasts reach only receivers registered in code. */
object ScreenStateMonitor {
    fun install(context: Context) {
        val filter = IntentFilter(Intent.ACTION_SCREEN_ON).apply { addAction(Intent.ACTION_SCREEN_OFF) }
        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val state = if (intent.action == Intent.ACTION_SCREEN_ON) "on" else "off"
                CoroutineScope(Dispatchers.IO).launch {
                    EventRepository.getInstance(context).record("screen", mapOf("state" to state))
                }
            }
        }, filter)
    }
}
