/*
 * The answer runs as an Rx call on the io scheduler while goAsync keeps the broadcast open, and
 * the broadcast is finished on the main thread in both the result and error paths.
 */
package com.soldenix.common

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import com.bravora.android.sdk.api.SdkApi
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import logging.Logger

/**
 * The Accept and Deny actions of a push notification: answers the request (audit log id and OTP)
 * on the server, then removes the notification (id 1).
 */
class NotificationBroadcastReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION_ACCEPT = "ACTION_ACCEPT"
        const val ACTION_DENY = "ACTION_DENY"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action returns before goAsync, so nothing is left pending.
        if (intent.action != ACTION_ACCEPT && intent.action != ACTION_DENY) return
        val pending = goAsync()
        // Missing extras become empty strings; Accept maps to true and Deny to false.
        SdkApi.answerPush(intent.getStringExtra("PARAM_AUDIT_LOG_ID").orEmpty(), intent.getStringExtra("PARAM_OTP").orEmpty(),
            intent.action == ACTION_ACCEPT)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                if (!result.isSuccessful()) Logger.e("Push answer refused: ${result.error?.message}")
                // The notification is cancelled even when the server refused the answer, but not
                // on a transport error, so it then stays for another try.
                NotificationManagerCompat.from(context).cancel(1)
                pending.finish()
            }, {
                Logger.e("Push answer failed: ${it.message}")
                pending.finish()
            })
    }
}
