/*
 * Toggles health capture by saving the inverse of the current setting; no service is started or
 * stopped here.
 */
package com.gartaria.edge.ui

import androidx.compose.runtime.State

import com.gartaria.edge.data.CaptureSettings
import com.gartaria.edge.data.CaptureType
import com.gartaria.edge.data.PrefsManager

internal suspend fun dashboardSetHealth(
    prefs: PrefsManager,
    captureSettings: State<CaptureSettings>
) {
    prefs.setCaptureEnabled(CaptureType.HEALTH, !captureSettings.value.health)
}
