package com.gartaria.edge.data

import android.content.Context
import androidx.datastore.preferences.core.*
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.*
import java.util.UUID

data class CaptureSettings(
    val video: Boolean = false,
    val audioOnly: Boolean = false,
    val photo: Boolean = false,
    val wakeWord: Boolean = false,
    val shake: Boolean = false,
    val health: Boolean = false,
    val screenCapture: Boolean = false
)

enum class CaptureType { VIDEO, AUDIO_ONLY, PHOTO, WAKE_WORD, SHAKE, HEALTH, SCREEN_CAPTURE }

data class ServerConfig(val serverUrl: String, val deviceId: String)

private val Context.dataStore by preferencesDataStore("gartaria_prefs")
private val PRIVACY_MODE = booleanPreferencesKey("privacy_mode")
private val SERVER_URL = stringPreferencesKey("server_url")
private val DEVICE_ID = stringPreferencesKey("device_id")

/** One Preferences DataStore per process holds the capture flags, privacy mode and server. */
class PrefsManager(context: Context) {
    private val store = context.applicationContext.dataStore

    val captureSettings: Flow<CaptureSettings> = store.data.map { p ->
        fun on(type: CaptureType) = p[booleanPreferencesKey(type.name)] ?: false
        CaptureSettings(
            on(CaptureType.VIDEO), on(CaptureType.AUDIO_ONLY), on(CaptureType.PHOTO), on(CaptureType.WAKE_WORD),
            on(CaptureType.SHAKE), on(CaptureType.HEALTH), on(CaptureType.SCREEN_CAPTURE)
        )
    }

    val privacyMode: Flow<Boolean> = store.data.map { it[PRIVACY_MODE] ?: false }

    // The device ID is made on first read and kept from then on.
    val serverConfig: Flow<ServerConfig> = store.data
        .onStart { store.edit { it[DEVICE_ID] = it[DEVICE_ID] ?: UUID.randomUUID().toString() } }
        .map { ServerConfig(it[SERVER_URL] ?: "", it[DEVICE_ID] ?: "") }

    suspend fun setCaptureEnabled(type: CaptureType, enabled: Boolean) {
        store.edit { it[booleanPreferencesKey(type.name)] = enabled }
    }

    suspend fun isPrivacyMode(): Boolean = privacyMode.first()

    suspend fun setPrivacyMode(enabled: Boolean) {
        store.edit { it[PRIVACY_MODE] = enabled }
    }

    suspend fun setServerUrl(url: String) {
        store.edit { it[SERVER_URL] = url }
    }
}
