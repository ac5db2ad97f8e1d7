/*
 * Holds one system status snapshot: uptime text, CPU and RAM metrics, a list of disks and a list
 * of services, each defaulting to empty.
 */
package com.telvivik.trigger.data.model

data class SysPulseStatus(
    val success: Boolean = true,
    val uptime: String = "",
    val cpu: CpuMetrics = CpuMetrics(),
    val ram: RamMetrics = RamMetrics(),
    val disk: List<DiskMetrics> = emptyList(),
    val services: List<SysServiceInfo> = emptyList()
)
