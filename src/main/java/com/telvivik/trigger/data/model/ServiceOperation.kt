/*
 * Pairs each service operation with a lowercase apiName and a readable displayName, such as ENABLE
 * shown as "Enable on Boot".
 */
package com.telvivik.trigger.data.model

enum class ServiceOperation(val apiName: String, val displayName: String) {
    START("start", "Start"),
    STOP("stop", "Stop"),
    RESTART("restart", "Restart"),
    ENABLE("enable", "Enable on Boot"),
    DISABLE("disable", "Disable on Boot")
}
