/*
 * Request body holding a request token and an email address, with plain accessors.
 */
package com.bravora.android.sdk.api.models.request;

import com.google.gson.annotations.SerializedName;

public class ForgotPasswordResendConfirmationCodeRequest {
    @SerializedName("request_token")
    private String requestToken;
    /**
     * Unannotated, so Gson writes this under its field name email by default, while the token goes
     * under request_token.
     */
    private String email;

    public ForgotPasswordResendConfirmationCodeRequest(String requestToken, String email) {
        this.requestToken = requestToken;
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public String getRequestToken() {
        return requestToken;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setRequestToken(String requestToken) {
        this.requestToken = requestToken;
    }

}
