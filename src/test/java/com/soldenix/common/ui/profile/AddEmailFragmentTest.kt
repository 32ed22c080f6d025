/*
 * Drives the add-email step under Robolectric through two hosts: AccountActivity opened in
 * ADD_EMAIL mode, and PairExtraTwoFactorActivity with an optional email factor. Both run against a
 * sign-in test server that is started fresh for each test. setUp gives the stored account one
 * confirmed address, so assertions on device.emails show exactly what the server accepted. Each
 * tap is followed by settle, because validation results, server answers and dialogs appear only
 * after the main looper runs.
 */
package com.soldenix.common.ui.profile

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.bravora.android.sdk.api.models.response.ProfileFactors
import com.bravora.android.sdk.api.models.response.UserRegisterResponse
import com.bravora.mfa.R
import com.soldenix.common.ui.pair.AccountActivity
import com.soldenix.common.ui.pair.additional_pair.PairExtraTwoFactorActivity
import integrity.AccountMode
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
import testsupport.latestDialogMessage
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class AddEmailFragmentTest {
    private lateinit var server: SignInServer
    private lateinit var device: SignInServer.Account

    @Before
    fun setUp() {
        server = TestServer.start()
        device = TestServer.storeAccount(server).apply { emails += SignInServer.Email("ada@example.com", true) }
    }

    @After
    fun tearDown() {
        TestServer.stop(server)
    }

    /**
     * Advances the paused main looper by one second, so posted work, including the server's
     * replies, runs before the next assertion.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    @Test
    fun addEmailRejectsInvalidAddressThenSendsValidOneAndFinishes() {
        val intent = Intent(RuntimeEnvironment.getApplication(), AccountActivity::class.java)
            .putExtra("ARG_ACCOUNT_MODE", AccountMode.ADD_EMAIL)
        val activity = Robolectric.buildActivity(AccountActivity::class.java, intent).setup().get()
        settle()
        val field = activity.findViewById<EditText>(R.id.editEmail)
        val button = activity.findViewById<Button>(R.id.btnAddEmail)
        // Skip is hidden in ADD_EMAIL mode; the optional pair flow below shows it.
        assertEquals(View.GONE, activity.findViewById<Button>(R.id.btnSkip).visibility)

        field.setText("ada@")
        button.performClick()
        settle()
        // A malformed address is rejected on the device: the field shows the error, and the server
        // keeps its single address.
        assertEquals("Invalid email", field.error)
        assertEquals(1, device.emails.size)

        field.setText("ada@example.com") // already in the profile: the server refuses it
        button.performClick()
        settle()
        // The server's refusal arrives as a dialog, and the button is enabled again with the
        // screen left open, so the user can correct the address and retry.
        assertEquals("ada@example.com is already in the profile", latestDialogMessage())
        assertTrue(button.isEnabled)
        assertFalse(activity.isFinishing)

        field.setText("Ida@New.Example")
        val locale = Locale.getDefault()
        // The stored address below is expected all lowercase, so lowering must not depend on the
        // default locale; the finally block restores that locale for later tests.
        Locale.setDefault(Locale("tr", "TR")) // its lowercase of I is another letter
        try {
            button.performClick()
            settle()
        } finally {
            Locale.setDefault(locale)
        }
        // On success the button stays disabled, the lowercased address is appended unconfirmed
        // after the existing one, and the activity finishes.
        assertFalse(button.isEnabled)
        assertEquals(listOf("ada@example.com" to true, "ida@new.example" to false), device.emails.map { it.email to it.confirmed })
        assertTrue(activity.isFinishing)
    }


    /**
     * The register response marks the email factor "optional", which is what makes skip visible in
     * the test below.
     */
    private fun openPairFlow(): PairExtraTwoFactorActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), PairExtraTwoFactorActivity::class.java)
            .putExtra(PairExtraTwoFactorActivity.ARG_USER_REGISTER_RESPONSE, UserRegisterResponse(ProfileFactors(emailFactor = "optional")))
        return Robolectric.buildActivity(PairExtraTwoFactorActivity::class.java, intent).setup().get().also { settle() }
    }

    @Test
    fun emailSentInPairFlowShowsTheAnswerAndWaitsForVerification() {
        val activity = openPairFlow()
        activity.findViewById<EditText>(R.id.editEmail).setText("ada@new.example")
        val button = activity.findViewById<Button>(R.id.btnAddEmail)
        button.performClick()
        settle()
        // Unlike ADD_EMAIL mode, the pair flow stays open after sending: the answer shows as a
        // dialog, the button re-enables and the progress indicator hides.
        assertEquals("A confirmation email was sent to ada@new.example", latestDialogMessage())
        assertTrue(button.isEnabled)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressIndicator).visibility)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun optionalEmailStepOfPairFlowCanBeSkipped() {
        val activity = openPairFlow()
        val skip = activity.findViewById<Button>(R.id.btnSkip)
        assertEquals(View.VISIBLE, skip.visibility)
        // Skip asks for confirmation; its positive button ends the activity with RESULT_OK, and no
        // address is added.
        skip.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(1, device.emails.size)
    }
}
