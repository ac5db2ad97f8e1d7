/*
 * Keeps the list of saved DeviceConfig entries as one JSON array string under a single storage
 * key. Every change reads the whole list through getDevices, edits it in memory and writes it back
 * through saveDevices, so each update is a read-modify-write with no locking between the steps.
 * Reading uses a Gson instance with DeviceConfigDeserializer registered, and any parse failure
 * yields an empty list rather than an error.
 */
package com.telvivik.trigger.data.repository

import com.telvivik.trigger.data.model.DeviceConfig
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

class DeviceRepository(private val storage: KeyValueStorage) {

    private val gson = GsonBuilder()
        .registerTypeAdapter(DeviceConfig::class.java, DeviceConfigDeserializer())
        .create()

    private val storageKey = "saved_devices_json"

    fun getDevices(): List<DeviceConfig> {
        val json = storage.getString(storageKey, null) ?: return emptyList()
        // A stored JSON null makes fromJson return null, which the elvis turns into an empty list;
        // other parse errors land in the catch.
        return try {
            val type = object : TypeToken<List<DeviceConfig>>() {}.type
            gson.fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun addDevice(device: DeviceConfig) {
        val currentList = getDevices().toMutableList()
        // Replace if device ID already exists, otherwise add
        currentList.removeAll { it.id == device.id }
        // A replaced device is removed and re-added, so updating an entry moves it to the end of
        // the list.
        currentList.add(device)
        saveDevices(currentList)
    }

    fun deleteDevice(id: String) {
        val currentList = getDevices().toMutableList()
        currentList.removeAll { it.id == id }
        saveDevices(currentList)
    }

    fun updateDevice(device: DeviceConfig) {
        addDevice(device)
    }

    fun updateEndpoints(
        deviceId: String,
        powerOnUrl: String,
        powerOffUrl: String,
        rebootUrl: String,
        statusUrl: String = "",
        syspulseUrl: String = "",
        syspulseSecretKey: String = ""
    ): Boolean {
        val currentList = getDevices().toMutableList()
        val index = currentList.indexOfFirst { it.id == deviceId }
        if (index != -1) {
            val existing = currentList[index]
            // A blank status, syspulse or secret argument keeps the existing value, so these three
            // fields cannot be cleared here; the three power URLs are always taken as given.
            val finalStatusUrl = statusUrl.ifBlank { existing.statusUrl }
            val finalSyspulseUrl = syspulseUrl.ifBlank { existing.syspulseUrl }
            val finalSyspulseSecretKey = syspulseSecretKey.ifBlank { existing.syspulseSecretKey }
            // Storage is written and true returned only when some field actually changes; an
            // unknown deviceId or identical values return false without writing.
            if (existing.powerOnUrl != powerOnUrl ||
                existing.powerOffUrl != powerOffUrl ||
                existing.rebootUrl != rebootUrl ||
                existing.statusUrl != finalStatusUrl ||
                existing.syspulseUrl != finalSyspulseUrl ||
                existing.syspulseSecretKey != finalSyspulseSecretKey) {
                
                currentList[index] = existing.copy(
                    powerOnUrl = powerOnUrl,
                    powerOffUrl = powerOffUrl,
                    rebootUrl = rebootUrl,
                    statusUrl = finalStatusUrl,
                    syspulseUrl = finalSyspulseUrl,
                    syspulseSecretKey = finalSyspulseSecretKey
                )
                saveDevices(currentList)
                return true
            }
        }
        return false
    }

    private fun saveDevices(devices: List<DeviceConfig>) {
        val json = gson.toJson(devices)
        storage.putString(storageKey, json)
    }
}

/**
 * Returns default for a missing key, a JSON null, or an object or array; for a non-string
 * primitive such as 5 or true, asString gives its text form.
 */
internal fun JsonObject.getStringSafe(key: String, default: String = ""): String {
    val element = this[key]
    if (element == null || element.isJsonNull || !element.isJsonPrimitive) return default
    return try {
        element.asString ?: default
    } catch (e: Exception) {
        default
    }
}
