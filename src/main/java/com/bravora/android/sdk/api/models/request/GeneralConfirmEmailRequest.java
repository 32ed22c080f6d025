/*
 * Request body carrying an email address, an email token, a request token and a timestamp, each
 * under the key in its annotation, filled through the full constructor or the setters.
 */
package com.bravora.android.sdk.api.models.request;

import com.google.gson.annotations.SerializedName;

public class GeneralConfirmEmailRequest {
    /**
     * Goes out under the key userEmail, camel case unlike the snake_case keys beside it, so
     * renaming the annotation changes what the server receives.
     */
    @SerializedName("userEmail")
    private String email;
    @SerializedName("email_token")
    private String emailToken;
    @SerializedName("request_token")
    private String requestToken;
    /**
     * Kept as a String, so its format is whatever the caller supplies.
     */
    @SerializedName("timestamp")
    private String timestamp;

    /**
     * Leaves all four fields null until the setters fill them.
     */
    public GeneralConfirmEmailRequest() {

    }

    public String getEmail() {
        return email;
    }

    public String getEmailToken() {
        return emailToken;
    }

    public String getRequestToken() {
        return requestToken;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setEmailToken(String emailToken) {
        this.emailToken = emailToken;
    }

    public void setRequestToken(String requestToken) {
        this.requestToken = requestToken;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public GeneralConfirmEmailRequest(String email, String emailToken, String requestToken, String timestamp) {
        this.email = email;
        this.emailToken = emailToken;
        this.requestToken = requestToken;
        this.timestamp = timestamp;
    }
}
