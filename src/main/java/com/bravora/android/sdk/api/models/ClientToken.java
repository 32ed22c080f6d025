/*
 * Holds a device's identifiers for Gson, which reads and writes each field under the JSON key
 * named in its annotation; the getters and setters are plain field access.
 */
package com.bravora.android.sdk.api.models;

import com.google.gson.annotations.SerializedName;

public class ClientToken {

    /**
     * The apid field travels under the key device_token, not under its own name.
     */
    @SerializedName("device_token")
    private String apid;

    @SerializedName("device_id")
    private String deviceId;

    @SerializedName("imei")
    private String imei;

    public String getApid() {
        return apid;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getImei() {
        return imei;
    }

    public void setApid(String apid) {
        this.apid = apid;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

}
