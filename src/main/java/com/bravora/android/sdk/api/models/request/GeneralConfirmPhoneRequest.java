/*
 * Request body carrying a phone token, a request token and a timestamp, each under the key in its
 * annotation, filled through the full constructor or the setters.
 */
package com.bravora.android.sdk.api.models.request;

import com.google.gson.annotations.SerializedName;

public class GeneralConfirmPhoneRequest {

    @SerializedName("phone_token")
    private String phoneToken;
    @SerializedName("request_token")
    private String requestToken;
    /**
     * The timestamp is a String, passed through unchanged in whatever format the caller chose.
     */
    @SerializedName("timestamp")
    private String timestamp;

    /**
     * Leaves all three fields null until the setters fill them.
     */
    public GeneralConfirmPhoneRequest() {

    }

    public String getPhoneToken() {
        return phoneToken;
    }

    public String getRequestToken() {
        return requestToken;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setPhoneToken(String phoneToken) {
        this.phoneToken = phoneToken;
    }

    public void setRequestToken(String requestToken) {
        this.requestToken = requestToken;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public GeneralConfirmPhoneRequest(String phoneToken, String requestToken, String timestamp) {
        this.phoneToken = phoneToken;
        this.requestToken = requestToken;
        this.timestamp = timestamp;
    }
}
