/*
 * Pairing result: profileFactors stays null when the data has none, newUserFactors defaults to an
 * empty list, and Gson fills both by their annotated keys.
 */
package com.bravora.android.sdk.api.models.response

import com.bravora.android.sdk.api.models.JsonParcelable
import com.google.gson.annotations.SerializedName

/** The pairing answer: which extra factors the user must ("mandatory") or may ("optional") add. */
class UserRegisterResponse(
    @SerializedName("profile_factors") val profileFactors: ProfileFactors? = null,
    @SerializedName("new_user_factors") val newUserFactors: List<String> = emptyList()
) : JsonParcelable() {
    companion object {
        @JvmField val CREATOR = Creator(UserRegisterResponse::class.java)
    }
}

/**
 * Each factor is a plain string that stays null when its key is absent; no value is checked here.
 */
class ProfileFactors(
    @SerializedName("email") val emailFactor: String? = null,
    @SerializedName("kba") val kbaFactor: String? = null,
    @SerializedName("mobile") val mobileFactor: String? = null,
    @SerializedName("passcode") val passcodeFactor: String? = null
)
