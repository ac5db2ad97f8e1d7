/*
 * Holds one device's settings: name, node, key and the power, reboot and optional status
 * endpoints.
 */
package com.telvivik.trigger.data.model

import java.util.UUID

/**
 * The id defaults to a new random UUID for each instance.
 */
data class DeviceConfig(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val node: String,
    val secretKey: String,
    val r2Url: String = "",
    val powerOnUrl: String,
    val powerOffUrl: String,
    val rebootUrl: String,
    val statusUrl: String = "",
    val syspulseUrl: String = "",
    val syspulseSecretKey: String = ""
)
