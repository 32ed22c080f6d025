/*
 * Gson reads the key audit_log_id into id, both values default to empty strings, and the static
 * CREATOR makes the entry parcelable for Bundles and Intents.
 */
package com.bravora.android.sdk.api.models.response.auditLog

import com.bravora.android.sdk.api.models.JsonParcelable
import com.google.gson.annotations.SerializedName

/** A sign-in request (audit log entry) awaiting the user's answer, with its one-time code. */
class AuditLogResponse(@SerializedName("audit_log_id") val id: String = "", val otp: String = "") : JsonParcelable() {
    companion object {
        @JvmField val CREATOR = Creator(AuditLogResponse::class.java)
    }
}
