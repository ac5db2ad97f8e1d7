/*
 * Bundles a success flag, a separately stored count and a task list, all defaulted.
 */
package com.telvivik.trigger.data.model

data class ScheduledTasksResponse(
    val success: Boolean = true,
    val count: Int = 0,
    val tasks: List<ScheduledTask> = emptyList()
)
