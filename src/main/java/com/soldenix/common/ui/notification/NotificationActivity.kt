/*
 * Shows a push request's OTP with accept and deny buttons, and sends the chosen answer through
 * SdkApi.answerPush on the io scheduler. A successful answer cancels the notification with id 1
 * and closes the screen. A failed result or a thrown error leaves the screen open with the message
 * in notificationError, so the user can answer again.
 */
package com.soldenix.common.ui.notification

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import com.bravora.android.sdk.api.SdkApi
import com.bravora.mfa.R
import com.soldenix.common.localization.LocalizedStrings
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/** The approval screen of a push request (PARAM_AUDIT_LOG_ID, PARAM_OTP): accept or deny it on the server. */
class NotificationActivity : AppCompatActivity() {

    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification)
        // Missing extras become empty strings, which answer then sends unchanged.
        val auditLogId = intent.getStringExtra("PARAM_AUDIT_LOG_ID").orEmpty()
        val otp = intent.getStringExtra("PARAM_OTP").orEmpty()
        findViewById<TextView>(R.id.notificationTitle).text = LocalizedStrings.string(getString(R.string.push_notification_request))
        findViewById<TextView>(R.id.notificationOtp).text = otp
        findViewById<Button>(R.id.btnAccept).apply {
            text = LocalizedStrings.string(getString(R.string.push_notification_accept))
            setOnClickListener { answer(auditLogId, otp, true) }
        }
        findViewById<Button>(R.id.btnDeny).apply {
            text = LocalizedStrings.string(getString(R.string.push_notification_deny))
            setOnClickListener { answer(auditLogId, otp, false) }
        }
    }

    private fun answer(auditLogId: String, otp: String, accept: Boolean) {
        // The call runs on the io scheduler and its result comes back on the main thread, so the
        // views can be changed in either branch.
        disposables.add(SdkApi.answerPush(auditLogId, otp, accept)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                if (result.isSuccessful()) {
                    NotificationManagerCompat.from(this).cancel(1)
                    finish()
                } else {
                    // A failed result without an error object leaves the error text empty.
                    findViewById<TextView>(R.id.notificationError).text = result.error?.message
                }
            }, { findViewById<TextView>(R.id.notificationError).text = it.message }))
    }

    override fun onDestroy() {
        // clear disposes any pending call, so a reply that arrives after the screen is gone
        // touches no view.
        disposables.clear()
        super.onDestroy()
    }
}
