/*
 * Request body carrying an app uid under the key app_uid, on top of the session token and shared
 * key kept by the base request.
 */
package com.bravora.android.sdk.api.models.request;

import com.google.gson.annotations.SerializedName;

public class ApplicationsRequest extends BaseTokenRequest {

    @SerializedName("app_uid")
    private String appUid;

    public ApplicationsRequest(String sessionToken, String sharedKey, String appUid) {
        super(sessionToken, sharedKey);
        this.appUid = appUid;
    }

    public String getAppUid() {
        return appUid;
    }

    public void setAppUid(String appUid) {
        this.appUid = appUid;
    }

    /**
     * Passes null for both the session token and the shared key, so only the app uid is set by
     * this constructor.
     */
    public ApplicationsRequest(String appUid) {
        super(null, null);
        this.appUid = appUid;
    }
}
