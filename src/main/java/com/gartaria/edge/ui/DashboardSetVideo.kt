/*
 * Toggles video capture by saving the inverse of the current setting, then starting or stopping
 * the camera lifelog service.
 */
package com.gartaria.edge.ui

import android.content.Context

import androidx.compose.runtime.State

import com.gartaria.edge.data.CaptureSettings
import com.gartaria.edge.data.CaptureType
import com.gartaria.edge.data.PrefsManager
import com.gartaria.edge.service.CameraLifelogService

internal suspend fun dashboardSetVideo(
    prefs: PrefsManager,
    context: Context,
    captureSettings: State<CaptureSettings>
) {
    val enabled = !captureSettings.value.video
    prefs.setCaptureEnabled(CaptureType.VIDEO, enabled)
    if (enabled) {
        CameraLifelogService.start(context)
    } else if (!captureSettings.value.audioOnly && !captureSettings.value.photo) {
        // Reached only with audio-only and photo also off; if either is on, the service keeps
        // running.
        CameraLifelogService.stop(context)
    }
}
