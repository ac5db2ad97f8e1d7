@file:JvmName("DeviceRepositoryKt")

package com.telvivik.trigger.data.repository

import com.google.gson.JsonObject

internal fun JsonObject.getStringSafe(key: String, default: String = ""): String {
    val element = this[key]
    // Non-primitives and JSON null give the default; numbers return as text.
    if (element == null || element.isJsonNull || !element.isJsonPrimitive) return default
    return try {
        element.asString ?: default
    } catch (e: Exception) {
        default
    }
}
