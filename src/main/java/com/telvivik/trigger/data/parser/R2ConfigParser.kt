/*
 * Turns a JSON object string into a ParsedEndpoints, and returns any parse or validation failure
 * as a failed Result instead of throwing it. Top-level keys are first normalized into a lookup
 * map. Each field then takes the first of several alias keys that is present. Power-on, power-off
 * and reboot must be found, while status, syspulse and its secret fall back to empty strings.
 */
package com.telvivik.trigger.data.parser

import com.google.gson.JsonParser

/**
 * Safe parser for extracting endpoints from JSON strings.
 * Handles lowercase, uppercase, camelCase and underscore-separated keys.
 */
object R2ConfigParser {

    /**
     * runCatching catches malformed-JSON errors from JsonParser, the require failure and the
     * missing-key exceptions below alike, so callers only ever see Result.failure.
     */
    fun parse(jsonString: String): Result<ParsedEndpoints> = runCatching {
        val jsonElement = JsonParser.parseString(jsonString)
        require(jsonElement.isJsonObject) { "Expected JSON object" }

        val jsonObject = jsonElement.asJsonObject
        val lookup = mutableMapOf<String, String>()

        // Build a top-level lookup map with lowercased keys stripped of '_' and '-'; only string values are kept
        for ((key, value) in jsonObject.entrySet()) {
            // Example: "Power_On", "power-on" and "POWERON" all become "poweron"; if two raw keys
            // collapse to the same name, the later string entry overwrites the earlier one.
            val cleanKey = key.lowercase().replace("_", "").replace("-", "")
            if (value.isJsonPrimitive && value.asJsonPrimitive.isString) {
                lookup[cleanKey] = value.asString
            }
        }

        // Aliases are tried left to right, so "poweron" wins over "on" when both are present.
        val powerOn = lookup["poweron"] 
            ?: lookup["on"] 
            ?: lookup["start"] 
            ?: throw IllegalArgumentException("Missing required endpoint key: 'poweron'")

        val powerOff = lookup["poweroff"] 
            ?: lookup["off"] 
            ?: lookup["shutdown"] 
            ?: throw IllegalArgumentException("Missing required endpoint key: 'poweroff'")

        val reboot = lookup["reboot"] 
            ?: lookup["restart"] 
            ?: lookup["reset"] 
            ?: throw IllegalArgumentException("Missing required endpoint key: 'reboot'")

        val status = lookup["status"]
            ?: lookup["ping"]
            ?: lookup["health"]
            ?: ""

        val syspulse = lookup["syspulse"]
            ?: lookup["pulse"]
            ?: lookup["metrics"]
            ?: lookup["dashboard"]
            ?: lookup["syspulseurl"]
            ?: ""

        val syspulseSecret = lookup["syspulsesecret"]
            ?: lookup["pulsesecret"]
            ?: lookup["pulsekey"]
            ?: ""

        ParsedEndpoints(powerOn, powerOff, reboot, status, syspulse, syspulseSecret)
    }
}
