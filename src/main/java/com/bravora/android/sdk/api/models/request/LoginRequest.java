/*
 * Login request body sending the email under the key username and a second value under the key A.
 */
package com.bravora.android.sdk.api.models.request;

import com.google.gson.annotations.SerializedName;

public class LoginRequest {
    /**
     * Named email in code but serialized as username, which is the key the server sees.
     */
    @SerializedName("username")
    private String email;
    @SerializedName("A")
    private String a;

    public LoginRequest(String email, String a) {
        this.email = email;
        this.a = a;
    }

    public String getA() {
        return a;
    }

    public String getEmail() {
        return email;
    }

    public void setA(String a) {
        this.a = a;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
