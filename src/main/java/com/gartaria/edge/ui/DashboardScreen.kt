package com.gartaria.edge.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.gartaria.edge.data.*
import com.gartaria.edge.service.HealthReader
import com.gartaria.edge.service.ShakeDetectorService
import kotlinx.coroutines.launch

@Composable
fun DashboardScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val prefs = remember { PrefsManager(context) }
    val repository = remember { EventRepository.getInstance(context) }
    val captureSettings = prefs.captureSettings.collectAsState(CaptureSettings())
    val privacyMode = prefs.privacyMode.collectAsState(false)
    val config = prefs.serverConfig.collectAsState(ServerConfig("", ""))
    val totalEvents = remember { mutableIntStateOf(0) }
    val pendingEvents = remember { mutableIntStateOf(0) }
    val syncStatus = remember { mutableStateOf("") }
    var serverUrl by remember { mutableStateOf<String?>(null) }
    val healthPermissions = rememberLauncherForActivityResult(HealthReader.permissionContract()) {}
    suspend fun refreshCounts() {
        totalEvents.intValue = repository.totalCount()
        pendingEvents.intValue = repository.pendingCount()
    }
    LaunchedEffect(Unit) { refreshCounts() }

    MaterialTheme {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            PrivacyModeRowContent(scope, prefs, privacyMode).Content(this)
            val settings = captureSettings.value
            SettingSwitch("Video", settings.video) { dashboardSetVideo(prefs, context, captureSettings) }
            SettingSwitch("Audio only", settings.audioOnly) { dashboardSetAudioOnly(prefs, context, captureSettings) }
            SettingSwitch("Photo", settings.photo) { dashboardSetPhoto(prefs, context, captureSettings) }
            SettingSwitch("Wake word", settings.wakeWord) { dashboardSetWakeWord(prefs, context, captureSettings) }
            SettingSwitch("Shake", settings.shake) {
                val enabled = !captureSettings.value.shake
                prefs.setCaptureEnabled(CaptureType.SHAKE, enabled)
                if (enabled) ShakeDetectorService.start(context) else ShakeDetectorService.stop(context)
            }
            SettingSwitch("Health", settings.health) {
                val enabling = !captureSettings.value.health
                dashboardSetHealth(prefs, captureSettings)
                val reader = HealthReader(context)
                if (enabling && reader.isAvailable() && !reader.hasPermissions()) {
                    healthPermissions.launch(HealthReader.PERMISSIONS)
                }
            }
            SettingSwitch("Screen capture", settings.screenCapture) { dashboardSetScreenCapture(prefs, captureSettings) }
            OutlinedTextField(
                value = serverUrl ?: config.value.serverUrl,
                onValueChange = { url -> serverUrl = url; scope.launch { prefs.setServerUrl(url.trim()) } },
                label = { Text("Server address") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)
            )
            SyncStatusContent(config, totalEvents, pendingEvents, syncStatus).Content(this)
            Button(
                onClick = { scope.launch { dashboardSyncEvents(repository, syncStatus); refreshCounts() } },
                modifier = Modifier.padding(horizontal = 16.dp)
            ) { Text("Sync now") }
        }
    }
}

@Composable
private fun SettingSwitch(label: String, checked: Boolean, onToggle: suspend () -> Unit) {
    val scope = rememberCoroutineScope()
    Row(
        Modifier.fillMaxWidth().toggleable(checked) { scope.launch { onToggle() } }.padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

/** One status line: the label at its start, the value at its end. */
@Composable
internal fun StatRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, style = MaterialTheme.typography.bodyMedium)
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}
