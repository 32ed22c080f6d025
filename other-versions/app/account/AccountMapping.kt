/*
 * Converts a stored legacy account record into an ItsMeAccount for a given pairing id. The
 * extension function derives the endpoint, account identifier, passcode settings and sync type
 * from the record's fields. It then calls passcodeFlags, buildLicense and buildUserSettings to
 * assemble the nested license and settings objects. createEnrollmentId is independent of the
 * mapping and builds a prefixed enrollment id.
 */
package app.account

import com.bravora.android.sdk.api.account.ItsMeAccount
import com.bravora.android.sdk.api.license.ItsMeLicense
import com.bravora.android.sdk.api.models.LogLevel
import com.bravora.android.sdk.api.models.response.UserSettingsResponse
import com.secureauth.authenticate.db.entities.PinConfig
import com.secureauth.authenticate.db.entities.TransitionAccount
import enums.AccountSyncType
import enums.IssuerType
import json.fromJson
import java.util.Calendar
import java.util.UUID

/*
Maps a legacy [TransitionAccount] into an [ItsMeAccount].
 */
fun TransitionAccount.toItsMeAccount(pairingUid: String): ItsMeAccount {
    // Enrollment type 1 is a URL-based enrollment
    val baseUrl =
        if (enrollmentType == 1) {
            // URL enrollments with a null url fall back to the same default endpoint that every
            // non-URL enrollment uses.
            this.url ?: "https://vendor.example/"
        } else {
            "https://vendor.example/"
        }

    // The identifier prefers accountName, then name, and uses the literal "User" only when both
    // are null.
    val accountId = this.accountName ?: this.name ?: "User"
    // The creation time is the wall-clock milliseconds at mapping time, not a value read from the
    // legacy record.
    val createdAt = Calendar.getInstance().timeInMillis

    // When there is no pinConfig JSON, pinConfig is null, so the timeout becomes 0 and both
    // passcode flags are false.
    val pinConfig = this.pinConfig?.let { fromJson(it, PinConfig::class.java) }
    val passcodeTimeout = pinConfig?.timeout ?: 0
    val (passcodeEnabled, passcodeEightDigitForced) = passcodeFlags(pinConfig?.length)

    val itsMeLicense = buildLicense(baseUrl, this.name)
    val userSettings = buildUserSettings(accountId, passcodeEnabled, passcodeEightDigitForced, passcodeTimeout)

    val issuerEnumType = IssuerType.SECUREAUTH
    val accountSyncType =
        if (this.enrollmentType == 1) {
            AccountSyncType.URL
        } else {
            AccountSyncType.QR
        }

    return ItsMeAccount(
        pairingUid = pairingUid,
        itsMeLicense = itsMeLicense,
        createdAt = createdAt,
        accountIdentifier = accountId,
        userSettings = userSettings,
        isCertificateDeleted = false,
        accountSyncType = accountSyncType,
        issuer = issuerEnumType,
        issueName = this.issuer,
    )
}

/**
 * For example, length 6 gives (true, true) and length 4 gives (true, false). Null, 0 or a negative
 * length gives (false, false), so only lengths above 4 force eight digits.
 */
fun passcodeFlags(length: Int?): Pair<Boolean, Boolean> {
    return if (length != null && length > 0) {
        true to (length > 4)
    } else {
        false to false
    }
}

/**
 * A null licenseId falls back to a fixed default id. The license is always marked as a sub-license
 * that is not on-premise.
 */
fun buildLicense(
    url: String,
    licenseId: String?,
): ItsMeLicense =
    ItsMeLicense(
        licenseId = licenseId ?: "ExampleVendor",
        endPoint = url,
        isLicenseOnPremise = false,
        isSubLicense = true,
    )

fun buildUserSettings(
    username: String,
    isPasscodeEnabled: Boolean,
    isForceEightDigitPasscode: Boolean,
    passcodeTimeout: Int,
): UserSettingsResponse =
    UserSettingsResponse(
        accountIdentifier = username,
        alwaysInvisible = true,
        customCaption = true,
        dontDisplayGrid = true,
        denyRequestWhenFaceIdFails = true,
        gridEnabled = false,
        gridIsPin = false,
        forceEightDigitPinCode = isForceEightDigitPasscode,
        allowFaceId = true,
        allowPin = isPasscodeEnabled,
        hideLaunchImage = false,
        serverLogLevel = LogLevel.MINIMAL,
        canUserChangeExpirationPeriod = true,
        passcodeTimeout = passcodeTimeout,
    )

/**
 * A null or empty code is replaced by a random UUID. So "abc" yields "sa_abc", while null yields
 * "sa_" plus a fresh UUID on each call.
 */
fun createEnrollmentId(enrollmentCode: String? = null): String {
    return "sa_" + (enrollmentCode.orEmpty().ifEmpty { UUID.randomUUID().toString() })
}
