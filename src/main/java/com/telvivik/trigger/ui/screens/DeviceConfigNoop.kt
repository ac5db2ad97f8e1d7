/*
 * Device callback that does nothing with the device it receives.
 */
package com.telvivik.trigger.ui.screens

import com.telvivik.trigger.data.model.DeviceConfig

object DeviceConfigNoop : (DeviceConfig) -> Unit {
    override fun invoke(device: DeviceConfig) { }
}
