/*
 * Serializable wrapper around a list of policies read from the JSON key policies, with lookup of
 * one policy by name.
 */
package com.bravora.android.sdk.api.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Policies implements Serializable {

    @SerializedName("policies")
    private ArrayList<Policy> policies;

    /**
     * An object built here starts with an empty list, so getPolicy on it returns null rather than
     * failing.
     */
    public Policies() {
        policies = new ArrayList<>();
    }

    /**
     * Returns the live internal list, so edits by the caller change this object.
     */
    public ArrayList<Policy> getPolicies() {
        return policies;
    }

    // Returns the policy with that name, if any.
    public Policy getPolicy(String policyName) {
        // Scans in order and returns the first match, so with duplicate names the earliest wins; a
        // null name matches nothing and yields null.
        for (Policy policy : policies) {
            if (policyName != null && policyName.equals(policy.getName())) return policy;
        }
        return null;
    }

    public void setPolicies(List<Policy> policies) {
        // Copies into a fresh list, so later changes to the caller's list do not reach this one; a
        // null argument makes addAll throw.
        this.policies = new ArrayList<>();
        this.policies.addAll(0, policies);
    }
}
