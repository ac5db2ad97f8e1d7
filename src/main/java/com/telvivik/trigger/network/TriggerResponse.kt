/*
 * Carries an outcome as a success flag, an integer status code and a message.
 */
package com.telvivik.trigger.network

data class TriggerResponse(
    val isSuccess: Boolean,
    val statusCode: Int,
    val message: String
)
