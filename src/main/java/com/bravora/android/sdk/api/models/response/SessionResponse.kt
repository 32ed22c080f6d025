/*
 * Holds one session's browser info, ticket, services and last activity as strings. Gson can read
 * it from JSON, and it can pass between Android components as a Parcelable or Serializable.
 */
package com.bravora.android.sdk.api.models.response

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class SessionResponse(
    @SerializedName("browser_info") val browserInfo: String = "",
    @SerializedName("ticket") val ticket: String = "",
    @SerializedName("services") val services: String = "",
    @SerializedName("last_activity") val lastActivity: String = ""
) : Serializable, Parcelable {
    /**
     * Reads must follow the same order writeToParcel writes. A null read becomes an empty string,
     * matching the constructor defaults.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString().orEmpty(),
        parcel.readString().orEmpty(),
        parcel.readString().orEmpty(),
        parcel.readString().orEmpty()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(browserInfo)
        parcel.writeString(ticket)
        parcel.writeString(services)
        parcel.writeString(lastActivity)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion is named CREATOR so the Android framework can find it when rebuilding
     * instances from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<SessionResponse> {
        override fun createFromParcel(parcel: Parcel): SessionResponse {
            return SessionResponse(parcel)
        }

        override fun newArray(size: Int): Array<SessionResponse?> {
            return arrayOfNulls(size)
        }
    }
}
