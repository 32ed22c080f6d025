/*
 * Request body carrying a request token, a password and a timestamp under request_token, password
 * and timestamp, filled through the constructor or the setters.
 */
package com.bravora.android.sdk.api.models.request;

import com.google.gson.annotations.SerializedName;

public class GeneralSetPasswordRequest {
    @SerializedName("request_token")
    private String requestToken;
    /**
     * Stored as a plain String and written to JSON exactly as given.
     */
    @SerializedName("password")
    private String password;
    @SerializedName("timestamp")
    private String timestamp;

    public GeneralSetPasswordRequest(String requestToken, String password, String timestamp) {
        this.requestToken = requestToken;
        this.password = password;
        this.timestamp = timestamp;
    }

    public String getPassword() {
        return password;
    }

    public String getRequestToken() {
        return requestToken;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setRequestToken(String requestToken) {
        this.requestToken = requestToken;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Leaves all three fields null until the setters fill them.
     */
    public GeneralSetPasswordRequest() {

    }
}
