/*
 * Request body pairing a mobile phone number with a mobile token, which Gson writes under
 * mobile_phone_number and mobile_token.
 */
package com.bravora.android.sdk.api.models.request;

import com.google.gson.annotations.SerializedName;

public class ConfirmPhoneNumberV10Request {

    private @SerializedName("mobile_phone_number") String mobilePhoneNumber;
    private @SerializedName("mobile_token") String mobileToken;

    /**
     * Both values are stored as given, with no check for null or format; the setters can replace
     * either one after construction.
     */
    public ConfirmPhoneNumberV10Request(String mobilePhoneNumber, String mobileToken) {
        this.mobilePhoneNumber = mobilePhoneNumber;
        this.mobileToken = mobileToken;
    }

    public String getMobilePhoneNumber() {
        return mobilePhoneNumber;
    }

    public String getMobileToken() {
        return mobileToken;
    }

    public void setMobilePhoneNumber(String mobilePhoneNumber) {
        this.mobilePhoneNumber = mobilePhoneNumber;
    }

    public void setMobileToken(String mobileToken) {
        this.mobileToken = mobileToken;
    }
}
