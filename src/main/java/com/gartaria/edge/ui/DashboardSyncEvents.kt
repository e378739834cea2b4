/*
 * Runs a repository sync, showing a progress message, then the count sent or a no-pending message
 * when zero.
 */
package com.gartaria.edge.ui

import androidx.compose.runtime.MutableState

import com.gartaria.edge.data.EventRepository

internal suspend fun dashboardSyncEvents(
    repository: EventRepository,
    syncStatus: MutableState<String>
) {
    syncStatus.value = "Syncing..."
    val sent = repository.sync()
    syncStatus.value = if (sent > 0) "Sent $sent events" else "No pending events"
}
