/*
 * Holds CPU usage, core count and load values, all with defaults.
 */
package com.telvivik.trigger.data.model

data class CpuMetrics(
    val pct: Double = 0.0,
    val cores: Int = 1,
    val load: List<Double> = emptyList()
)
