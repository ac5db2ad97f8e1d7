/*
 * Builds a SysPulseStatus from JSON for Gson and tolerates missing or mistyped fields instead of
 * failing. Each field is checked for the expected JSON shape. Nested objects and lists are handed
 * back to the Gson context, and any field that is absent, null or the wrong shape falls back to an
 * empty default.
 */
package com.telvivik.trigger.network

import com.telvivik.trigger.data.model.CpuMetrics
import com.telvivik.trigger.data.model.DiskMetrics
import com.telvivik.trigger.data.model.RamMetrics
import com.telvivik.trigger.data.model.SysPulseStatus
import com.telvivik.trigger.data.model.SysServiceInfo
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class SysPulseStatusDeserializer : JsonDeserializer<SysPulseStatus> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): SysPulseStatus {
        if (json.isJsonObject) {
            val obj = json.asJsonObject

            val cpu = if (obj.has("cpu") && obj.get("cpu").isJsonObject) {
                // The Elvis fallback keeps cpu non-null if the context returns null.
                context.deserialize(obj.get("cpu"), CpuMetrics::class.java) ?: CpuMetrics()
            } else {
                CpuMetrics()
            }

            val ram = if (obj.has("ram") && obj.get("ram").isJsonObject) {
                context.deserialize(obj.get("ram"), RamMetrics::class.java) ?: RamMetrics()
            } else {
                RamMetrics()
            }

            val disk: List<DiskMetrics> = if (obj.has("disk") && obj.get("disk").isJsonArray) {
                // The TypeToken carries the element type, so Gson builds DiskMetrics items rather
                // than generic maps.
                val collectionType = object : TypeToken<List<DiskMetrics>>() {}.type
                context.deserialize<List<DiskMetrics>>(obj.get("disk"), collectionType) ?: emptyList()
            } else {
                emptyList()
            }

            val services: List<SysServiceInfo> = if (obj.has("services") && obj.get("services").isJsonArray) {
                val collectionType = object : TypeToken<List<SysServiceInfo>>() {}.type
                context.deserialize<List<SysServiceInfo>>(obj.get("services"), collectionType) ?: emptyList()
            } else {
                emptyList()
            }

            // A primitive uptime such as the number 12345 is read as the string "12345", while an
            // array, object or null becomes an empty string.
            val uptime = if (obj.has("uptime") && !obj.get("uptime").isJsonNull && obj.get("uptime").isJsonPrimitive) {
                try {
                    obj.get("uptime").asString ?: ""
                } catch (e: Exception) {
                    ""
                }
            } else {
                ""
            }

            // A missing, null or non-primitive success is treated as true, as is any exception
            // thrown by asBoolean.
            val success = if (obj.has("success") && !obj.get("success").isJsonNull && obj.get("success").isJsonPrimitive) {
                try {
                    obj.get("success").asBoolean
                } catch (e: Exception) {
                    true
                }
            } else {
                true
            }

            return SysPulseStatus(
                success = success,
                uptime = uptime,
                cpu = cpu,
                ram = ram,
                disk = disk,
                services = services
            )
        }
        // Input that is not an object, such as an array, yields a default SysPulseStatus.
        return SysPulseStatus()
    }
}
