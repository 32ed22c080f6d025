package com.bravora.android.sdk.api.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/** One entry of Policies, found by its name; nothing in the app reads the rest of its content. */
public class Policy implements Serializable {

    @SerializedName("name")
    private String name;

    public String getName() {
        return name;
    }
}
