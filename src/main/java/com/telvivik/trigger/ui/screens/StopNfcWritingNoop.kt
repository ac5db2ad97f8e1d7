/*
 * Parameterless callback whose invoke has an empty body, so calling it does nothing.
 */
package com.telvivik.trigger.ui.screens

internal object StopNfcWritingNoop : () -> Unit {
    override fun invoke() {}
}
