/*
 * Runs a strong-biometric check tied to a keystore cipher and reports the outcome through
 * BiometricsCallback. authenticateWithBiometricsUsingKeyAlias checks three things in order: a
 * secure lock screen, BiometricManager's status, and whether the cipher for the alias can be made.
 * The first check that fails ends the call with a single callback. Only after all three pass does
 * it show the BiometricPrompt, whose results arrive on the main thread and whose errors are sorted
 * into Lockout or Unavailable.
 */
package com.soldenix.common.ui.fingerprint

import android.app.KeyguardManager
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.bravora.mfa.R
import com.soldenix.common.localization.LocalizedStrings
import keystore.KeyStoreHelper

/**
 * code carries the platform's status or error number, so callers can tell causes apart within
 * either kind.
 */
sealed class BiometricFailure(val code: Int) {
    class Unavailable(code: Int) : BiometricFailure(code)
    class Lockout(code: Int) : BiometricFailure(code)
}

interface BiometricsCallback {
    fun onFailure(failureType: BiometricFailure)
    fun onSuccess()
    fun onUnsafeDevice()
    fun onEnrolled()
}

object BiometricsUtil {
    /** BiometricManager's answer; its error codes equal BiometricPrompt's (HW_UNAVAILABLE, NO_BIOMETRICS, HW_NOT_PRESENT). */
    fun canAuthenticateWithBiometrics(activity: FragmentActivity) =
        BiometricManager.from(activity).canAuthenticate(BIOMETRIC_STRONG)

    /**
     * Asks for a strong biometric over a cipher of the keystore key [keyAlias] (made on first use, usable only
     * after authentication). Success reports onSuccess then onEnrolled; a device without a secure lock screen
     * reports onUnsafeDevice.
     */
    fun authenticateWithBiometricsUsingKeyAlias(
        activity: FragmentActivity, callback: BiometricsCallback, keyAlias: String = "FINGERPRINT_KEY"
    ) {
        if (!activity.getSystemService(KeyguardManager::class.java).isDeviceSecure) return callback.onUnsafeDevice()
        val status = canAuthenticateWithBiometrics(activity)
        if (status != BiometricManager.BIOMETRIC_SUCCESS) return callback.onFailure(BiometricFailure.Unavailable(status))
        val cipher = try {
            KeyStoreHelper.cipher(keyAlias)
        } catch (e: Exception) {
            // A cipher that cannot be made is reported as hardware unavailable, so callers see the
            // same kind of failure as for a missing sensor.
            return callback.onFailure(BiometricFailure.Unavailable(BiometricPrompt.ERROR_HW_UNAVAILABLE))
        }
        val prompt = BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                // Both the timed and the permanent lockout become Lockout. Every other error
                // becomes Unavailable with its code, and that includes the user tapping the
                // negative button.
                val locked = errorCode == BiometricPrompt.ERROR_LOCKOUT || errorCode == BiometricPrompt.ERROR_LOCKOUT_PERMANENT
                callback.onFailure(if (locked) BiometricFailure.Lockout(errorCode) else BiometricFailure.Unavailable(errorCode))
            }

            // A finger that does not match goes to the unoverridden onAuthenticationFailed, so the
            // caller hears nothing until an error or a success arrives.
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                callback.onSuccess()
                callback.onEnrolled()
            }
        })
        // When only BIOMETRIC_STRONG is allowed, without device credentials, the negative button
        // text is required and build throws without it.
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(LocalizedStrings.string(activity.getString(R.string.quick_access_biometrics)))
            .setNegativeButtonText(LocalizedStrings.string(activity.getString(R.string.biometrics_prompt_cancel)))
            .setAllowedAuthenticators(BIOMETRIC_STRONG)
            .build()
        prompt.authenticate(info, BiometricPrompt.CryptoObject(cipher))
    }
}
