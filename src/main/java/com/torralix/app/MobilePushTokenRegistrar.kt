/*
 * Reads the saved session token and, when both it and the device token are non-blank, posts the
 * device token to fcm_register.php with platform, device name and app version. Read failures and
 * API errors are only logged.
 */
package com.torralix.app

import android.content.Context
import android.util.Log
import org.json.JSONObject

/** Sends the current Firebase device token to the TorraLix mobile API. */
object MobilePushTokenRegistrar {
    @JvmStatic
    fun register(context: Context, deviceToken: String) {
        // If reading the stored session throws, registration stops instead of sending a request
        // without a session.
        val sessionToken = try {
            MobileTokenStore.read(context)
        } catch (exception: Exception) {
            Log.e("BZFCM", "Could not read the saved session for push-token registration.", exception)
            return
        }
        // If there is no session or the device token is blank, nothing is sent, so calling this
        // before login does nothing.
        if (sessionToken.isNullOrBlank() || deviceToken.isBlank()) return

        val payload = JSONObject()
            .put("token", deviceToken)
            .put("platform", "android")
            .put("device_name", "TorraLix Native")
            .put("app_version", BuildConfig.VERSION_NAME)

        MobileApiClient.post("fcm_register.php", sessionToken, payload, object : MobileApiClient.Callback {
            override fun onSuccess(response: JSONObject) = Unit
            override fun onError(message: String, statusCode: Int) {
                Log.w("BZFCM", "Push token registration failed: $message")
            }
        })
    }
}
