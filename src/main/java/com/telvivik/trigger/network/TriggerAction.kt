/*
 * Lists the three power actions a trigger can request.
 */
package com.telvivik.trigger.network

enum class TriggerAction {
    POWER_ON, POWER_OFF, REBOOT
}
