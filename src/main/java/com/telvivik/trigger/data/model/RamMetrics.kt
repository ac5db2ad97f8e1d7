/*
 * Holds memory usage in megabytes and percent, with Gson mapping the snake_case keys.
 */
package com.telvivik.trigger.data.model

import com.google.gson.annotations.SerializedName

data class RamMetrics(
    @SerializedName("used_mb")
    val usedMb: Long = 0,
    @SerializedName("total_mb")
    val totalMb: Long = 0,
    val pct: Double = 0.0
)
