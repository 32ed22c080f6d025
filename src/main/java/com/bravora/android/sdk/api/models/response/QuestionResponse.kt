/*
 * id and question default to empty strings; @JvmField turns CREATOR into the static field that
 * Android's Parcelable lookup requires.
 */
package com.bravora.android.sdk.api.models.response

import com.bravora.android.sdk.api.models.JsonParcelable

/** A security (KBA) question the server offers. */
class QuestionResponse(val id: String = "", val question: String = "") : JsonParcelable() {
    companion object {
        @JvmField val CREATOR = Creator(QuestionResponse::class.java)
    }
}
