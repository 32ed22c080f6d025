package com.bravora.android.sdk.api.models.request

import com.bravora.android.sdk.api.models.BehavioralTypes
import com.bravora.android.sdk.api.models.MiranaMeta
import com.google.gson.annotations.SerializedName

/** The body of a behavioural upload (ApiService.uploadBehaviouralData). */
class UserBehavioralRequest(
    val types: BehavioralTypes,
    @SerializedName("csrf_token") val csrfToken: String?,
    val meta: MiranaMeta
)
