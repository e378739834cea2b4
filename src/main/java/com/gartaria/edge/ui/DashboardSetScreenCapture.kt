/*
 * Toggles screen capture by saving the inverse of the current setting, without starting or
 * stopping any service.
 */
package com.gartaria.edge.ui

import androidx.compose.runtime.State

import com.gartaria.edge.data.CaptureSettings
import com.gartaria.edge.data.CaptureType
import com.gartaria.edge.data.PrefsManager

internal suspend fun dashboardSetScreenCapture(
    prefs: PrefsManager,
    captureSettings: State<CaptureSettings>
) {
    prefs.setCaptureEnabled(CaptureType.SCREEN_CAPTURE, !captureSettings.value.screenCapture)
}
