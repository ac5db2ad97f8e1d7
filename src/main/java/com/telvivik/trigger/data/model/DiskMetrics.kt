/*
 * Holds usage for one mount point, with Gson mapping the snake_case used_gb and total_gb keys.
 */
package com.telvivik.trigger.data.model

import com.google.gson.annotations.SerializedName

data class DiskMetrics(
    val mount: String = "",
    @SerializedName("used_gb")
    val usedGb: Double = 0.0,
    @SerializedName("total_gb")
    val totalGb: Double = 0.0,
    val pct: Double = 0.0
)
