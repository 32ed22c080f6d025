/*
 * Defaults are id 0 and an empty name; the @JvmField CREATOR exposes the static field that
 * Android's Parcelable lookup requires.
 */
package com.bravora.android.sdk.api.models.response

import com.bravora.android.sdk.api.models.JsonParcelable

/** An application the account signs in to. */
class ApplicationResponse(val id: Int = 0, val name: String = "") : JsonParcelable() {
    companion object {
        @JvmField val CREATOR = Creator(ApplicationResponse::class.java)
    }
}
