/*
 * Toggles audio-only capture by saving the inverse of the current setting, then starting or
 * stopping the camera lifelog service.
 */
package com.gartaria.edge.ui

import android.content.Context

import androidx.compose.runtime.State

import com.gartaria.edge.data.CaptureSettings
import com.gartaria.edge.data.CaptureType
import com.gartaria.edge.data.PrefsManager
import com.gartaria.edge.service.CameraLifelogService

internal suspend fun dashboardSetAudioOnly(
    prefs: PrefsManager,
    context: Context,
    captureSettings: State<CaptureSettings>
) {
    val enabled = !captureSettings.value.audioOnly
    prefs.setCaptureEnabled(CaptureType.AUDIO_ONLY, enabled)
    if (enabled) {
        CameraLifelogService.start(context)
    } else if (!captureSettings.value.video && !captureSettings.value.photo) {
        // Reached only with video and photo also off; if either is on, the service keeps running.
        CameraLifelogService.stop(context)
    }
}
