package com.bravora.android.sdk.api

import android.annotation.SuppressLint
import android.content.Context
import api.ApiResult
import api.ApiService
import com.bravora.android.sdk.api.models.response.BaseResponse
import io.reactivex.Single

/** The SDK's entry: set up once by the application, then the device-level server calls. */
object SdkApi {
    private var context: Context? = null

    fun initialize(context: Context) {
        this.context = context.applicationContext
    }

    fun isInitialized() = context != null

    fun context(): Context = context ?: error("SdkApi.initialize(context) was not called")

    /** Sends the push registration id for the current account; the answer is not awaited. */
    @SuppressLint("CheckResult")
    fun updatePushToken(token: String) {
        ApiService.post<BaseResponse>("device/push-token", mapOf("token" to token)).subscribe { _ -> }
    }

    /** Accepts or denies the sign-in request [auditLogId], proven by its [otp]. */
    fun answerPush(auditLogId: String, otp: String, accept: Boolean): Single<ApiResult<BaseResponse>> =
        ApiService.post("push/answer", mapOf("audit_log_id" to auditLogId, "otp" to otp, "accept" to accept))

    object SessionApi {
        /** Signs the account out of the web session with [ticket]. */
        fun deleteSession(ticket: String): Single<ApiResult<BaseResponse>> =
            ApiService.post("sessions/delete", mapOf("ticket" to ticket))
    }
}
