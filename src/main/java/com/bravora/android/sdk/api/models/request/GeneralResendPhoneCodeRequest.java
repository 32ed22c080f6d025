/*
 * Request body carrying only a request token and a timestamp under request_token and timestamp;
 * its shape matches the email resend request.
 */
package com.bravora.android.sdk.api.models.request;

import com.google.gson.annotations.SerializedName;

public class GeneralResendPhoneCodeRequest {

    @SerializedName("request_token")
    private String requestToken;
    @SerializedName("timestamp")
    private String timestamp;

    /**
     * Leaves both fields null until the setters fill them.
     */
    public GeneralResendPhoneCodeRequest() {

    }

    public String getRequestToken() {
        return requestToken;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setRequestToken(String requestToken) {
        this.requestToken = requestToken;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public GeneralResendPhoneCodeRequest(String requestToken, String timestamp) {
        this.requestToken = requestToken;
        this.timestamp = timestamp;
    }
}
