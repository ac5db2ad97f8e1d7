/*
 * Implements KeyValueStorage on an Android SharedPreferences file opened in private mode; each
 * read passes straight through, and each write is committed with apply().
 */
package com.telvivik.trigger.data.repository

import android.content.Context
import android.content.SharedPreferences

class SharedPrefsStorage(
    context: Context,
    prefsName: String = "device_trigger_prefs"
) : KeyValueStorage {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    override fun getString(key: String, defaultValue: String?): String? {
        return prefs.getString(key, defaultValue)
    }

    override fun putString(key: String, value: String?) {
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // following getString already sees the new value.
        prefs.edit().putString(key, value).apply()
    }

    override fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return prefs.getBoolean(key, defaultValue)
    }

    override fun putBoolean(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    override fun contains(key: String): Boolean {
        return prefs.contains(key)
    }

    override fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }
}
