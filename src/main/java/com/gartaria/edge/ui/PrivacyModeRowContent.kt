/*
 * Renders one full-width row showing the current privacy mode as a bold title with a short
 * description beside a switch. Both texts and the switch position are read from privacyMode, so
 * they change together on recomposition. Toggling passes the new value to prefs inside the
 * supplied coroutine scope.
 */
package com.gartaria.edge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.gartaria.edge.data.PrefsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PrivacyModeRowContent(
    private val scope: CoroutineScope,
    private val prefs: PrefsManager,
    private val privacyMode: State<Boolean>,
) {
    @Composable
    fun Content(columnScope: ColumnScope) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight 1f gives the text column all the width left after the spacer and switch,
                // so long descriptions wrap instead of pushing the switch off the row.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(if (privacyMode.value) "사생활 모드 ON" else "사생활 모드 OFF", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    Text(if (privacyMode.value) "모든 수집이 일시정지되었습니다" else "활동을 수집하고 있습니다", style = MaterialTheme.typography.bodySmall)
                }
                Spacer(modifier = Modifier.width(8.dp))
                // The switch is controlled: its checked value comes only from privacyMode, so the
                // knob moves only when that state changes, and a tap just launches setPrivacyMode
                // with the requested value.
                Switch(
                    checked = privacyMode.value,
                    onCheckedChange = { scope.launch { prefs.setPrivacyMode(it) } }
                )
            }
    }
}
