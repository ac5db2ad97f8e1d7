/*
 * Exposes typed app preferences as properties backed by a KeyValueStorage, each under a fixed key
 * from the companion object. Defaults live in the getters, so a key that was never written reads
 * as its default: biometrics and background monitoring on, widget biometrics off, and no notified
 * version.
 */
package com.telvivik.trigger.data.repository

import android.content.Context

/**
 * Settings and preferences management for the app.
 */
class AppSettings(private val storage: KeyValueStorage) {

    /**
     * Auxiliary constructor for the real Android app, delegating to [SharedPrefsStorage].
     */
    constructor(context: Context) : this(SharedPrefsStorage(context, "app_settings_prefs"))

    /**
     * Assigning null deletes the key rather than storing null, so the getter then reports null
     * again through its default.
     */
    var lastNotifiedUpdateVersion: String?
        get() = storage.getString(KEY_LAST_NOTIFIED_VERSION, null)
        set(value) {
            if (value != null) {
                storage.putString(KEY_LAST_NOTIFIED_VERSION, value)
            } else {
                storage.remove(KEY_LAST_NOTIFIED_VERSION)
            }
        }

    var isBiometricEnabled: Boolean
        get() = storage.getBoolean(KEY_BIOMETRIC_ENABLED, true)
        set(value) = storage.putBoolean(KEY_BIOMETRIC_ENABLED, value)

    var isWidgetBiometricEnabled: Boolean
        get() = storage.getBoolean(KEY_WIDGET_BIOMETRIC_ENABLED, false)
        set(value) = storage.putBoolean(KEY_WIDGET_BIOMETRIC_ENABLED, value)

    var isBackgroundMonitoringEnabled: Boolean
        get() = storage.getBoolean(KEY_BG_MONITOR_ENABLED, true)
        set(value) = storage.putBoolean(KEY_BG_MONITOR_ENABLED, value)

    /**
     * Checks contains first so that a device with no recorded status yields null rather than
     * false, letting callers tell unknown apart from offline; a storage that keeps the interface's
     * default contains makes this always return null.
     */
    fun getLastStatus(deviceId: String): Boolean? {
        val key = KEY_LAST_STATUS_PREFIX + deviceId
        return if (storage.contains(key)) {
            storage.getBoolean(key, false)
        } else {
            null
        }
    }

    /**
     * The key is the prefix plus deviceId, so the id "abc" is stored under "last_status_abc".
     */
    fun setLastStatus(deviceId: String, isOnline: Boolean) {
        val key = KEY_LAST_STATUS_PREFIX + deviceId
        storage.putBoolean(key, isOnline)
    }

    companion object {
        private const val KEY_BIOMETRIC_ENABLED = "key_biometric_enabled"
        private const val KEY_WIDGET_BIOMETRIC_ENABLED = "key_widget_biometric_enabled"
        private const val KEY_BG_MONITOR_ENABLED = "key_bg_monitor_enabled"
        private const val KEY_LAST_STATUS_PREFIX = "last_status_"
        private const val KEY_LAST_NOTIFIED_VERSION = "key_last_notified_version"
    }
}
