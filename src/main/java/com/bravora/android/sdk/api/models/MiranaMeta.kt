package com.bravora.android.sdk.api.models

import com.google.gson.annotations.SerializedName

/** Describes a behavioural upload: app and data format versions, and whether the data is encrypted. */
class MiranaMeta {
    @SerializedName("app_version") var appVersion = 0
    @SerializedName("data_version") var dataVersion = 0
    @SerializedName("is_encrypted") var isEncrypted = false
}
