/*
 * Lists the four modes this enum names, one constant each, with no behaviour attached.
 */
package com.bravora.android.sdk.api.models;

public enum ConfirmationMode {
    REGISTRATION, CHANGE_PASSWORD, UNREGISTER_DEVICE, FORGOT_PASSWORD
}
