/*
 * Mutable holder for a push message's fields: title, body and otp default to empty, the rest to
 * null.
 */
package com.soldenix.common

class JPushCustomMessageData {

    var title: String = ""

    var body: String = ""

    var otp: String = ""

    var app_uid: String? = null

    var interactive_type: String? = null

    var operation: String? = null

    var audit_log_id: Int? = null

    var app_name: String? = null

    var created_at: String? = null

    /**
     * The string form leaves out app_uid, app_name and created_at.
     */
    override fun toString(): String {
        return "JPushCustomMessageData(title=$title, body=$body, otp=$otp, interactive_type=$interactive_type, opration=$operation, audit_log_id=$audit_log_id)"
    }



}
