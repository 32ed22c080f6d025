/*
 * A mutable bean: a caller sets only the fields its request concerns, such as email alone when
 * adding an address, and Gson serialises the private fields under their annotated keys.
 */
package com.bravora.android.sdk.api.models.request;

import com.google.gson.annotations.SerializedName;

/** Profile fields sent in a secure request: a new name, or an email to add or remove. Unset fields stay null. */
public class UserProfileRequest {
    @SerializedName("email")
    private String email;
    @SerializedName("first_name")
    private String firstName;
    @SerializedName("last_name")
    private String lastName;

    public String getEmail() {
        return email;
    }

    /**
     * There is no check, so null or empty values pass straight into the request.
     */
    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }
}
