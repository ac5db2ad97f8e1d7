/*
 * Fits the (title, subtitle, callback) shape of an authentication request and answers true at
 * once, on the caller's thread.
 */
package com.telvivik.trigger.ui.screens

// Grants every authorization request without prompting.
object AlwaysAuthorize : (String, String, (Boolean) -> Unit) -> Unit {
    override fun invoke(
        @Suppress("unused") title: String,
        @Suppress("unused") subtitle: String,
        callback: (Boolean) -> Unit,
    ) {
        callback(true)
    }
}
