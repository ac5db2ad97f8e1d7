/*
 * Describes one service; state defaults to "stopped" and pid stays null unless given.
 */
package com.telvivik.trigger.data.model

data class SysServiceInfo(
    val name: String = "",
    val unit: String = "",
    val active: Boolean = false,
    val enabled: Boolean = false,
    val state: String = "stopped",
    val pid: Long? = null
)
