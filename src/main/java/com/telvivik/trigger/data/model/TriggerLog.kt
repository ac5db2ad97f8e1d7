/*
 * Records one trigger attempt on a device node with its outcome; each construction gets a fresh
 * random UUID id and current epoch-millisecond timestamp unless passed in.
 */
package com.telvivik.trigger.data.model

import com.telvivik.trigger.network.TriggerAction
import java.util.UUID

data class TriggerLog(
    val id: String = UUID.randomUUID().toString(),
    val timestamp: Long = System.currentTimeMillis(),
    val deviceId: String,
    val deviceName: String,
    val node: String,
    val action: TriggerAction,
    val isSuccess: Boolean,
    val statusCode: Int,
    val message: String,
    val source: String = "App"
)
