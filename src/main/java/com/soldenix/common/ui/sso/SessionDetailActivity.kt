/*
 * Shows one single-sign-on session passed in through the launching intent and lets the user sign
 * it out. onCreate sets the toolbar and localized labels, then reads the SessionResponse from the
 * extras and fills the detail views. It also wires the delete button to a confirmation dialog. On
 * confirm, the session ticket goes to SessionApi.deleteSession on an IO thread, and the result
 * comes back on the main thread. Success returns RESULT_OK to the caller and closes the screen,
 * while failure shows an error dialog. The subscription is passed to addDisposable so the base
 * activity holds it.
 */
package com.soldenix.common.ui.sso

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.core.content.ContextCompat
import com.bravora.android.sdk.api.SdkApi
import com.bravora.android.sdk.api.models.response.BaseResponse
import com.bravora.android.sdk.api.models.response.SessionResponse
import com.bravora.mfa.R
import com.soldenix.common.localization.LocalizedStrings
import com.soldenix.common.ui.BaseActivity
import com.soldenix.common.ui.views.ItsMeButton
import com.soldenix.common.ui.views.ItsMeTextView
import analytics.Analytics
import callbacks.DialogClickListener
import logging.Logger
import com.soldenix.common.DialogHelper
import api.ApiResult
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class SessionDetailActivity : BaseActivity() {

    /**
     * Assigned only from the PARAM_SESSION extra. onCreate returns before any view reads it when
     * that extra is absent, so the lateinit is never read uninitialized.
     */
    private lateinit var session: SessionResponse
    override var showFlavorTag = true
    override val layoutId = R.layout.activity_session_detail

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupToolbar(true, LocalizedStrings.string(getString(R.string.sso_detail_screen_title)), true)
        applyLabels()

        val args = intent.extras

        // Missing extras or a missing PARAM_SESSION entry both end the screen at once, since there
        // would be no session to show or delete.
        if (args != null) {
            if (args.get("PARAM_SESSION") != null) {
                this.session = args.get("PARAM_SESSION") as SessionResponse
            } else {
                return this.finish()
            }
        } else {
            return this.finish()
        }

        this.findViewById<ItsMeTextView>(R.id.messageTextView).text  = session.browserInfo
        this.findViewById<ItsMeTextView>(R.id.tv_timestamp).text     = session.lastActivity
        Logger.log(session.services)
        // The comma-separated service list is shown one per line, so "mail,drive" becomes "mail"
        // and "drive" on separate lines.
        this.findViewById<ItsMeTextView>(R.id.statusTextView).text   = session.services.replace(",", "\n")

        this.findViewById<ItsMeButton>(R.id.btnDeleteSession).setOnClickListener {
            DialogHelper.createDialog(this,
                    LocalizedStrings.string(R.string.sso_detail_dialog_remove_session),
                    LocalizedStrings.string(R.string.sso_detail_dialog_message_signout_single),
                    LocalizedStrings.string(R.string.sso_detail_dialog_btn_yes),
                    LocalizedStrings.string(R.string.sso_detail_dialog_btn_cancel),
                    ContextCompat.getDrawable(this, R.drawable.ic_exit_to_app_24),
                    listener = object: DialogClickListener {
                        override fun clickOk() {

                            // subscribeOn runs the network call on the IO scheduler, and observeOn
                            // delivers the result on the main thread, where setResult, finish and
                            // the dialogs may touch the UI.
                            val disposable = SdkApi.SessionApi
                                .deleteSession(session.ticket)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribeOn(Schedulers.io())
                                .subscribe { response: ApiResult<BaseResponse> ->
                                    Analytics.track("SESSIONS", Bundle().apply { putString("DESCRIPTION", "Sign out single ${response.isSuccessful()}") })
                                    // The analytics event is sent first, so it is recorded for
                                    // both outcomes. Only a successful result reports RESULT_OK
                                    // back to the caller.
                                    if (response.isSuccessful()) {
                                        val intent = Intent()
                                        setResult(Activity.RESULT_OK, intent)
                                        finish()
                                    } else {
                                        // If the response carries no error, a null message is
                                        // passed to the dialog.
                                        DialogHelper.show(this@SessionDetailActivity, false, response.error?.message)
                                    }
                                }
                            // Handing the subscription to the base activity lets it be disposed
                            // together with the screen instead of outliving it.
                            addDisposable(disposable)
                        }

                        // Cancel sends no request and leaves the session in place.
                        override fun clickCancel() {

                        }
                    }
            ).show()
        }

    }

    /**
     * Every label text goes through LocalizedStrings, so it replaces whatever the layout sets.
     */
    private fun applyLabels() {
        findViewById<ItsMeTextView>(R.id.textDetails).text = LocalizedStrings.string(getString(R.string.sso_detail_details))
        findViewById<ItsMeTextView>(R.id.textLastActivityTitle).text = LocalizedStrings.string(getString(R.string.sso_detail_last_activity))
        findViewById<ItsMeTextView>(R.id.textServicesTitle).text = LocalizedStrings.string(getString(R.string.sso_detail_services))
        findViewById<ItsMeButton>(R.id.btnDeleteSession).text = LocalizedStrings.string(getString(R.string.sso_detail_dialog_remove_session))
    }

    companion object {
        private val TAG = SessionDetailActivity::class.java.name
    }

}
