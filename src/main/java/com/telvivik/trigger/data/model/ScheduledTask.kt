/*
 * Describes one delayed operation on a named service, mapped with Gson from snake_case keys.
 */
package com.telvivik.trigger.data.model

import com.google.gson.annotations.SerializedName

/**
 * Status defaults to pending, and both timestamps stay as raw strings.
 */
data class ScheduledTask(
    @SerializedName("task_id")
    val taskId: String = "",
    @SerializedName("service_name")
    val serviceName: String = "",
    val operation: String = "",
    @SerializedName("delay_seconds")
    val delaySeconds: Long = 0,
    @SerializedName("created_at")
    val createdAt: String = "",
    @SerializedName("execute_at")
    val executeAt: String = "",
    val status: String = "pending"
)
