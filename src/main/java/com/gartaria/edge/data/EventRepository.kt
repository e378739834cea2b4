package com.gartaria.edge.data

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** Keeps events on the device in SQLite until sync() has sent them to the server. */
class EventRepository private constructor(context: Context) :
    SQLiteOpenHelper(context, "events.db", null, 1) {
    private val prefs = PrefsManager(context)

    companion object {
        private const val TAG = "EventRepository"
        private var instance: EventRepository? = null

        @Synchronized
        fun getInstance(context: Context): EventRepository =
            instance ?: EventRepository(context.applicationContext).also { instance = it }
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT NOT NULL, data TEXT NOT NULL, time INTEGER NOT NULL, synced INTEGER NOT NULL DEFAULT 0)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /** Nothing is kept while privacy mode is on. */
    suspend fun record(type: String, data: Map<String, Any>) = withContext(Dispatchers.IO) {
        if (prefs.isPrivacyMode()) return@withContext
        writableDatabase.insert("events", null, ContentValues().apply {
            put("type", type)
            put("data", JSONObject(data).toString())
            put("time", System.currentTimeMillis())
        })
        Unit
    }

    suspend fun totalCount(): Int = count(null)

    suspend fun pendingCount(): Int = count("synced = 0")

    private suspend fun count(where: String?) = withContext(Dispatchers.IO) {
        DatabaseUtils.queryNumEntries(readableDatabase, "events", where).toInt()
    }

    /** Sends every unsent event in one POST; returns how many the server took, 0 on any failure. */
    suspend fun sync(): Int = withContext(Dispatchers.IO) {
        val config = prefs.serverConfig.first()
        if (config.serverUrl.isBlank()) return@withContext 0
        val ids = mutableListOf<Long>()
        val events = JSONArray()
        readableDatabase.query("events", null, "synced = 0", null, null, null, "id").use { c ->
            while (c.moveToNext()) {
                ids += c.getLong(0)
                events.put(JSONObject().put("type", c.getString(1)).put("data", JSONObject(c.getString(2))).put("time", c.getLong(3)))
            }
        }
        if (ids.isEmpty()) return@withContext 0
        try {
            val conn = URL(config.serverUrl.trimEnd('/') + "/api/events").openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use {
                it.write(JSONObject().put("deviceId", config.deviceId).put("events", events).toString().toByteArray())
            }
            if (conn.responseCode !in 200..299) return@withContext 0
        } catch (e: Exception) {
            Log.w(TAG, "Sync failed", e)
            return@withContext 0
        }
        val sent = ContentValues().apply { put("synced", 1) }
        ids.forEach { writableDatabase.update("events", sent, "id = ?", arrayOf(it.toString())) }
        ids.size
    }
}
