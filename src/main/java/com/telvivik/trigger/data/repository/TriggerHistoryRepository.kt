/*
 * Keeps TriggerLog entries as one JSON array under a single storage key, newest first and capped
 * at 500. Each change decodes the whole list, edits it, then re-encodes it and writes it back. The
 * public methods are synchronized so these read-modify-write cycles on one instance do not
 * interleave.
 */
package com.telvivik.trigger.data.repository

import android.content.Context
import com.telvivik.trigger.data.model.TriggerLog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class TriggerHistoryRepository(
    private val storage: KeyValueStorage
) {
    private val gson = Gson()
    private val storageKey = "history_logs_json"
    private val maxLogs = 500

    constructor(context: Context) : this(
        SharedPrefsStorage(context, prefsName = "trigger_history_prefs")
    )

    @Synchronized
    fun getLogs(): List<TriggerLog> {
        val json = storage.getString(storageKey, null) ?: return emptyList()
        val type = object : TypeToken<List<TriggerLog>>() {}.type
        return try {
            val logs: List<TriggerLog>? = gson.fromJson(json, type)
            (logs ?: emptyList()).sortedByDescending { it.timestamp }
        } catch (e: Exception) {
            // Unreadable JSON yields an empty list, so the next addLog or clearOlderThan
            // overwrites the stored data.
            emptyList()
        }
    }

    @Synchronized
    fun addLog(log: TriggerLog) {
        val currentLogs = getLogs().toMutableList()
        currentLogs.add(0, log) // Insert at the beginning
        if (currentLogs.size > maxLogs) {
            // With 501 entries, subList(500, 501) is a view of the oldest entry, and clearing it
            // removes that entry from currentLogs.
            val trimmed = currentLogs.subList(maxLogs, currentLogs.size)
            trimmed.clear()
        }
        saveLogs(currentLogs)
    }

    @Synchronized
    fun clearOlderThan(durationMillis: Long) {
        val cutoffTime = System.currentTimeMillis() - durationMillis
        val filteredLogs = getLogs().filter { it.timestamp >= cutoffTime }
        saveLogs(filteredLogs)
    }

    @Synchronized
    fun clearAll() {
        storage.remove(storageKey)
    }

    private fun saveLogs(logs: List<TriggerLog>) {
        val json = gson.toJson(logs)
        storage.putString(storageKey, json)
    }
}
