/*
 * Tests SessionDetailActivity against the server TestServer starts, with device pairing-1 paired
 * before each test and stopped after it. open builds the screen with a SessionResponse in
 * PARAM_SESSION, and signOut taps the delete button and confirms with Yes. A ticket the server
 * holds is removed: the screen finishes with RESULT_OK and logs a SESSIONS event. A ticket the
 * server does not hold brings the server's refusal up in a second dialog, and the screen stays.
 * Any intent without the extra closes the screen.
 */
package com.soldenix.common.ui.sso

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.Parcelable
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import analytics.Analytics
import com.bravora.android.sdk.api.models.response.SessionResponse
import com.bravora.mfa.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import signin.SignInServer
import testsupport.TestServer

@RunWith(RobolectricTestRunner::class)
class SessionDetailActivityTest {
    private lateinit var server: SignInServer
    private lateinit var device: SignInServer.Account

    @Before
    fun setUp() {
        server = TestServer.start()
        // device is the server's own record for the paired device, so tests add tickets to it and
        // read it back directly.
        device = TestServer.storeAccount(server)
    }

    @After
    fun tearDown() {
        TestServer.stop(server)
    }

    /**
     * The cast makes Kotlin pick putExtra's Parcelable overload, so the extra is stored as a
     * Parcelable.
     */
    private fun open(ticket: String) = Robolectric.buildActivity(SessionDetailActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), SessionDetailActivity::class.java)
            .putExtra("PARAM_SESSION", SessionResponse("Chrome on macOS", ticket, "mail,vpn,crm", "2026-12-15 10:42") as Parcelable)
    ).setup().get()

    /** Sign out, then Yes in the confirmation. */
    private fun signOut(activity: Activity): AlertDialog {
        activity.findViewById<TextView>(R.id.btnDeleteSession).performClick()
        // At this point the latest dialog is the confirmation that the delete button opened.
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling lets the sign-out request and its result run on the main thread before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle()
        return confirm
    }

    @Test
    fun showsTheSessionAndSignsItOut() {
        // The ticket must be held by the server first; sessions/delete removes it, which empties
        // the set checked below.
        device.sessions += "ticket-1"
        val activity = open("ticket-1")
        assertEquals("Chrome on macOS", activity.findViewById<TextView>(R.id.messageTextView).text.toString())
        assertEquals("2026-12-15 10:42", activity.findViewById<TextView>(R.id.tv_timestamp).text.toString())
        // The comma-separated services string is shown one service per line.
        assertEquals("mail\nvpn\ncrm", activity.findViewById<TextView>(R.id.statusTextView).text.toString())
        assertEquals("Services", activity.findViewById<TextView>(R.id.textServicesTitle).text.toString())
        signOut(activity)
        assertTrue(device.sessions.isEmpty())
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("SESSIONS", Analytics.events.last().first)
    }

    @Test
    fun refusedSignOutShowsTheServersMessageAndStays() {
        // ticket-gone was never added to device.sessions, so the server answers 400 with its
        // refusal message.
        val activity = open("ticket-gone")
        val confirm = signOut(activity)
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        // The identity check proves that a new dialog opened, rather than the confirmation still
        // being the latest one.
        assertTrue(alert !== confirm && alert.isShowing)
        assertEquals("This session is already signed out", alert.findViewById<TextView>(android.R.id.message)?.text.toString())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun withoutItsSessionTheScreenCloses() {
        val app = RuntimeEnvironment.getApplication()
        // There are two cases: an intent with no extras at all, and one whose extras lack
        // PARAM_SESSION.
        for (intent in listOf(Intent(app, SessionDetailActivity::class.java), Intent(app, SessionDetailActivity::class.java).putExtra("other", 1))) {
            assertTrue(Robolectric.buildActivity(SessionDetailActivity::class.java, intent).setup().get().isFinishing)
        }
    }
}
