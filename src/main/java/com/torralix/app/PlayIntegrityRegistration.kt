/*
 * Gets a Play Integrity standard token bound to a caller-supplied request hash in two asynchronous
 * steps: first preparing a token provider, then asking that provider for a token. The callback
 * receives (token, null) on success. It receives (null, message) if the manager cannot be created,
 * preparation fails or the token request fails, with a fixed message when the exception has none.
 */
package com.torralix.app

import android.content.Context
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.StandardIntegrityManager

object PlayIntegrityRegistration {
    fun requestToken(context: Context, requestHash: String, callback: (String?, String?) -> Unit) {
        val manager = try {
            IntegrityManagerFactory.createStandard(context.applicationContext)
        } catch (exception: Exception) {
            // Using return with the callback reports the failure and leaves the function in one
            // step, since the callback returns Unit.
            return callback(null, exception.message ?: "Google Play device verification is unavailable.")
        }
        val prepareRequest = StandardIntegrityManager.PrepareIntegrityTokenRequest.builder()
            .setCloudProjectNumber(118757738352L)
            .build()
        // The token request is made only inside the preparation success listener, so it always
        // runs after a provider exists.
        manager.prepareIntegrityToken(prepareRequest)
            .addOnSuccessListener { provider: StandardIntegrityManager.StandardIntegrityTokenProvider ->
                provider.request(
                    StandardIntegrityManager.StandardIntegrityTokenRequest.builder()
                        .setRequestHash(requestHash)
                        .build()
                )
                    .addOnSuccessListener { integrityToken -> callback(integrityToken.token(), null) }
                    .addOnFailureListener { exception ->
                        callback(null, exception.message ?: "Unable to verify this device with Google Play.")
                    }
            }
            .addOnFailureListener { exception ->
                callback(null, exception.message ?: "Unable to prepare Google Play device verification.")
            }
    }
}
