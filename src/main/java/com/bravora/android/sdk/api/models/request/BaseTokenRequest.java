/*
 * The constructor fixes both values and no accessor exposes them; Gson serialises the private
 * fields by reflection under the keys session_token and shared_key.
 */
package com.bravora.android.sdk.api.models.request;

import com.google.gson.annotations.SerializedName;

/** The session token and shared key that token-bound requests (ApplicationsRequest) carry. */
public class BaseTokenRequest {
    @SerializedName("session_token")
    private String sessionToken;
    @SerializedName("shared_key")
    private String sharedKey;

    public BaseTokenRequest(String sessionToken, String sharedKey) {
        this.sessionToken = sessionToken;
        this.sharedKey = sharedKey;
    }
}
