/*
 * Runs an action behind an authentication check. When the setting is on and biometrics are
 * available, it asks the injected request function first and runs the action only on success.
 * Otherwise it runs the action directly.
 */
package com.telvivik.trigger.ui.screens

import android.content.Context
import com.telvivik.trigger.data.repository.AppSettings
import com.telvivik.trigger.security.BiometricHelper

class BiometricAuthAction(
    private val appSettings: AppSettings,
    private val context: Context,
    private val requestBiometricAuth: (String, String, (Boolean) -> Unit) -> Unit,
) : (String, String, () -> Unit) -> Unit {
    override fun invoke(
        title: String,
        subtitle: String,
        onAuthorized: () -> Unit,
    ) {
        if (appSettings.isBiometricEnabled && BiometricHelper.isBiometricAvailable(context)) {
            requestBiometricAuth(title, subtitle) { authorized ->
                if (authorized) onAuthorized()
            }
        } else {
            onAuthorized()
        }
    }
}
