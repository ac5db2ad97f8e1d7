/*
 * Gson deserializer that builds a DeviceConfig from the JSON it is given without failing on
 * missing or wrongly typed fields. Each field is read through getStringSafe, so absent, null or
 * non-primitive values fall back to defaults: an empty string, "Server" for name and "debian" for
 * node.
 */
package com.telvivik.trigger.data.repository

import com.telvivik.trigger.data.model.DeviceConfig
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.lang.reflect.Type
import java.util.UUID

class DeviceConfigDeserializer : JsonDeserializer<DeviceConfig> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): DeviceConfig {
        // A non-object element is treated as an empty object, so every field takes its default.
        val obj = if (json.isJsonObject) json.asJsonObject else JsonObject()

        // A missing or blank id gets a fresh random UUID, so such an entry receives a different id
        // on each read until it is saved back.
        val id = obj.getStringSafe("id").takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
        val name = obj.getStringSafe("name", "Server")
        val node = obj.getStringSafe("node", "debian")
        val secretKey = obj.getStringSafe("secretKey")
        val r2Url = obj.getStringSafe("r2Url")
        val powerOnUrl = obj.getStringSafe("powerOnUrl")
        val powerOffUrl = obj.getStringSafe("powerOffUrl")
        val rebootUrl = obj.getStringSafe("rebootUrl")
        val statusUrl = obj.getStringSafe("statusUrl")
        val syspulseUrl = obj.getStringSafe("syspulseUrl")
        val syspulseSecretKey = obj.getStringSafe("syspulseSecretKey")

        return DeviceConfig(
            id = id,
            name = name,
            node = node,
            secretKey = secretKey,
            r2Url = r2Url,
            powerOnUrl = powerOnUrl,
            powerOffUrl = powerOffUrl,
            rebootUrl = rebootUrl,
            statusUrl = statusUrl,
            syspulseUrl = syspulseUrl,
            syspulseSecretKey = syspulseSecretKey
        )
    }
}
