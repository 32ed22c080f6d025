/*
 * Request body carrying two answers, a request token and a timestamp, each under the key in its
 * annotation, filled through the four-argument constructor or the setters.
 */
package com.bravora.android.sdk.api.models.request;

import com.google.gson.annotations.SerializedName;

public class GeneralSecurityQuestionsRequest {
    /**
     * The two answers go out under answer1 and answer2 as given, with no trimming or case change
     * here.
     */
    @SerializedName("answer1")
    private String answer1;
    @SerializedName("answer2")
    private String answer2;
    @SerializedName("request_token")
    private String requestToken;
    /**
     * Kept as a String, so its format is whatever the caller supplies.
     */
    @SerializedName("timestamp")
    private String timestamp;

    public GeneralSecurityQuestionsRequest(String answer1, String answer2, String requestToken, String timestamp) {
        this.answer1 = answer1;
        this.answer2 = answer2;
        this.requestToken = requestToken;
        this.timestamp = timestamp;
    }

    public String getAnswer1() {
        return answer1;
    }

    public String getAnswer2() {
        return answer2;
    }

    public String getRequestToken() {
        return requestToken;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setAnswer1(String answer1) {
        this.answer1 = answer1;
    }

    public void setAnswer2(String answer2) {
        this.answer2 = answer2;
    }

    public void setRequestToken(String requestToken) {
        this.requestToken = requestToken;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Leaves all four fields null until the setters fill them.
     */
    public GeneralSecurityQuestionsRequest() {

    }
}
