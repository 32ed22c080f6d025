/*
 * A plain mutable holder: callers set the properties before the call, and Gson writes each one
 * under its annotated snake_case key, sending false or the empty string for any left unset.
 */
package com.bravora.android.sdk.api.models

import com.google.gson.annotations.SerializedName

/** A time-limited auto-answer policy for an application, sent with ApiService.setPolicy. */
class PolicyOptions {
    @SerializedName("time_limited_one_time") var timeLimitedOneTime = false
    @SerializedName("time_limited_enabled") var timeLimitedEnabled = false
    @SerializedName("time_limited_action") var timeLimitedAction = ""
    @SerializedName("time_limited_lower_bound") var timeLimitedLowerBound = ""
    @SerializedName("time_limited_upper_bound") var timeLimitedUpperBound = ""
    @SerializedName("application_type") var applicationType = ""
}
