package com.bravora.android.sdk.api.account

import com.bravora.android.sdk.api.models.JsonParcelable
import com.bravora.android.sdk.api.models.response.UserSettingsResponse

/**
 * A paired account as the device keeps it (data.AccountRepository): the user's [uid], the pairing uid the
 * server knows this device by, its credential, its server-side settings and the server [endpoint]
 * (base URL, e.g. "https://host:port") every call for it goes to.
 */
class ItsMeAccount(
    val uid: String = "",
    private val pairingUid: String = "",
    val mobileCredential: String = "",
    private val userSettings: UserSettingsResponse? = null,
    val endpoint: String = ""
) : JsonParcelable() {
    fun pairingUid() = pairingUid

    fun userSettings() = userSettings

    companion object {
        @JvmField val CREATOR = Creator(ItsMeAccount::class.java)
    }
}
