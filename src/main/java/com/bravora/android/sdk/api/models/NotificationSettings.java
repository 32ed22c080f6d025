/*
 * Plain Serializable holder of three notification values, a minimum amount and two send flags,
 * with camel-case accessors over snake_case fields.
 */
package com.bravora.android.sdk.api.models;

import java.io.Serializable;

public class NotificationSettings implements Serializable {

    /**
     * Unset values default to 0.0 and false, so a fresh object asks for no push or text at any
     * amount.
     */
    private double min_amount;
    private boolean send_push;
    private boolean send_text;

    public double getMinAmount() {
        return min_amount;
    }

    public boolean getSendPush() {
        return send_push;
    }

    public boolean getSendText() {
        return send_text;
    }

    public void setMinAmount(double minAmount) {
        min_amount = minAmount;
    }

    public void setSendPush(boolean sendPush) {
        send_push = sendPush;
    }

    public void setSendText(boolean sendText) {
        send_text = sendText;
    }

}
