/*
 * Snapshot of a node's state. timestamp defaults to the creation time in milliseconds, and
 * isReachable defaults to true.
 */
package com.telvivik.trigger.network

data class NodeStatus(
    val isOnline: Boolean,
    val statusText: String,
    val ip: String? = null,
    val uptime: String? = null,
    val onSinceIst: String? = null,
    val lastActiveAgo: String? = null,
    val lastActiveIst: String? = null,
    val timestamp: Long = System.currentTimeMillis(),
    val isReachable: Boolean = true
)
