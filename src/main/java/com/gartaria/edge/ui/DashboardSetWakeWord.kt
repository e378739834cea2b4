/*
 * Toggles wake-word listening by saving the inverse of the current setting, then starting or
 * stopping the wake-word service.
 */
package com.gartaria.edge.ui

import android.content.Context

import androidx.compose.runtime.State

import com.gartaria.edge.data.CaptureSettings
import com.gartaria.edge.data.CaptureType
import com.gartaria.edge.data.PrefsManager
import com.gartaria.edge.service.WakeWordService

internal suspend fun dashboardSetWakeWord(
    prefs: PrefsManager,
    context: Context,
    captureSettings: State<CaptureSettings>
) {
    val enabled = !captureSettings.value.wakeWord
    prefs.setCaptureEnabled(CaptureType.WAKE_WORD, enabled)
    if (enabled) {
        WakeWordService.start(context)
    } else {
        // Unlike the camera toggles, no other setting is checked before stopping.
        WakeWordService.stop(context)
    }
}
