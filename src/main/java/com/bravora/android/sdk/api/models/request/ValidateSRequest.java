/*
 * Request body carrying the email under username, a token under its own field name, and sHash
 * under s_hash.
 */
package com.bravora.android.sdk.api.models.request;

import com.google.gson.annotations.SerializedName;

public class ValidateSRequest {

    @SerializedName("username")
    private String email;
    /**
     * Unannotated, so Gson writes this under the key token by default.
     */
    private String token;
    @SerializedName("s_hash")
    private String sHash;

    public ValidateSRequest(String email, String token, String sHash) {
        this.email = email;
        this.token = token;
        this.sHash = sHash;
    }

    public String getEmail() {
        return email;
    }

    public String getToken() {
        return token;
    }

    public String getsHash() {
        return sHash;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setsHash(String sHash) {
        this.sHash = sHash;
    }
}
