/*
 * Two parcelable profile types: UserProfileResponse nests a list of EmailResponse, and both expose
 * their Creator as a static CREATOR field through @JvmField, as Android's Parcelable lookup
 * requires.
 */
package com.bravora.android.sdk.api.models.response

import com.bravora.android.sdk.api.models.JsonParcelable
import com.google.gson.annotations.SerializedName

/** The user's profile as the server holds it; phone and question are "" when not set. */
class UserProfileResponse(
    @SerializedName("first_name") var firstName: String = "",
    @SerializedName("last_name") var lastName: String = "",
    var emails: List<EmailResponse> = emptyList(),
    @SerializedName("phone_number") var phoneNumber: String = "",
    @SerializedName("phone_confirmed") var isPhoneConfirmed: Boolean = false,
    var question: String = ""
) : JsonParcelable() {
    companion object {
        @JvmField val CREATOR = Creator(UserProfileResponse::class.java)
    }
}

/** One email of the profile and whether its owner confirmed it. */
class EmailResponse(val email: String = "", @SerializedName("confirmed") val isConfirmed: Boolean = false) : JsonParcelable() {
    /**
     * Its fields are read-only, unlike the profile's mutable properties, so an email entry is
     * replaced rather than edited.
     */
    companion object {
        @JvmField val CREATOR = Creator(EmailResponse::class.java)
    }
}
