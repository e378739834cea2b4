/*
 * Builds a status card listing the server URL, a shortened device ID, the total and pending event
 * counts and, when present, the last sync message. Each row reads its value from the passed-in
 * state holders during composition, so changes to them redraw the card.
 */
package com.gartaria.edge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.gartaria.edge.data.ServerConfig

internal class SyncStatusContent(
    private val config: State<ServerConfig>,
    private val totalEvents: MutableIntState,
    private val pendingEvents: MutableIntState,
    private val syncStatus: MutableState<String>,
) {
    @Composable
    fun Content(columnScope: ColumnScope) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text("Status", style = MaterialTheme.typography.titleMedium)
                Spacer(modifier = Modifier.height(8.dp))
                // ifBlank shows "-" when the URL is empty or only whitespace.
                StatRow("Server", config.value.serverUrl.ifBlank { "-" })
                // take(12) keeps at most 12 characters and the ellipsis is added regardless, so a
                // five-character ID "abcde" appears as "abcde...".
                StatRow("Device ID", config.value.deviceId.take(12) + "...")
                StatRow("Total Events", totalEvents.intValue.toString())
                StatRow("Pending Sync", pendingEvents.intValue.toString())
                // The Last Sync row is left out entirely while the status text is blank.
                if (syncStatus.value.isNotBlank()) StatRow("Last Sync", syncStatus.value)
            }
    }
}
