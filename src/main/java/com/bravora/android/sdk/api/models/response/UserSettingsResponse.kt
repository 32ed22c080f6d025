package com.bravora.android.sdk.api.models.response

/** The account's server-side switches: which tabs and features the app offers, and its security demands. */
data class UserSettingsResponse(
    val isEnableQRScan: Boolean = false,
    val isEnableTOTP: Boolean = false,
    val isEnableFido: Boolean = false,
    val isEnableApplications: Boolean = false,
    val isEnableVault: Boolean = false,
    val isEnableBLE: Boolean = false,
    val isEnableHID: Boolean = false,
    val isEnableCustomFeature1: Boolean = false,
    val isEnableCustomFeature2: Boolean = false,
    val isEnableCustomFeature3: Boolean = false,
    /** Behavioural (location) tracking, together with the local opt-in. */
    val isEnableTrack: Boolean = false,
    val requireSecureStorage: Boolean = false,
    val disableShieldAndProfile: Boolean = false
)
