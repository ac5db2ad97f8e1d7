/*
 * Minimal storage abstraction used by AppSettings and DeviceRepository, where only the string
 * methods must be implemented.
 */
package com.telvivik.trigger.data.repository

interface KeyValueStorage {
    fun getString(key: String, defaultValue: String?): String?
    fun putString(key: String, value: String?)
    /**
     * These defaults ignore writes and report that nothing is stored.
     */
    fun getBoolean(key: String, defaultValue: Boolean): Boolean = defaultValue
    fun putBoolean(key: String, value: Boolean) {}
    fun contains(key: String): Boolean = false
    fun remove(key: String) {}
}
