package com.telvivik.trigger.data.parser

/**
 * Represents the parsed endpoints extracted from raw JSON configuration.
 */
data class ParsedEndpoints(
    val powerOn: String,
    val powerOff: String,
    val reboot: String,
    val status: String = "",
    val syspulse: String = "",
    val syspulseSecret: String = ""
)
