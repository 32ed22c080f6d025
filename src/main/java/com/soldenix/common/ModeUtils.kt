/*
 * Flavor checks are case-insensitive substring tests on BuildConfig.FLAVOR, re-read on each
 * access, so one flavor can match several; for example, a flavor named "jpmcPairingLite" counts as
 * jpmc, pairing and lite.
 */
package com.soldenix.common

import secureauth.android.token.BuildConfig

/** The one flavor test: the JPMC builds have "jpmc" in their flavor name. */
val isJpmcFlavor get() = BuildConfig.FLAVOR.contains("jpmc", ignoreCase = true)

val isPairingFlavor get() = BuildConfig.FLAVOR.contains("pairing", ignoreCase = true)

object ModeUtils {
    fun isJpmc() = isJpmcFlavor

    /** Adding an account offers the QR/URL choice everywhere but in the JPMC builds, which pair by QR only. */
    fun isModeChooserEnabled() = !isJpmcFlavor
}

object BuildFlavor {
    fun isLite() = BuildConfig.FLAVOR.contains("lite", ignoreCase = true)
}

/**
 * Build.VERSION_CODES.M is API 23, so older devices get false.
 */
object QuickAccessSupport {
    /** Passcode and biometric quick access rely on the Android keystore and BiometricPrompt (API 23+). */
    fun isSupported() = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
}
