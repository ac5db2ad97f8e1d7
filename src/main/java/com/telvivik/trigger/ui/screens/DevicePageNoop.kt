/*
 * No-argument callback that does nothing when invoked.
 */
package com.telvivik.trigger.ui.screens

object DevicePageNoop : () -> Unit {
    override fun invoke() { }
}
