/*
 * Runs PairExtraTwoFactorActivity over a UserRegisterResponse passed as an extra, against a local
 * server account. The account's phone, kba answers and emails show what the screens sent. The
 * current step is the fragment in fragmentContainer, read after idling the main looper so
 * transactions have run. Helpers type into the step input, pick a question row, press passcode
 * keys or press a dialog button. Tests cover profile factors with mixed-case levels, new user
 * factors, and an email step that advances when a push message arrives.
 */
package com.soldenix.common.ui.pair.additional_pair

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.bravora.android.sdk.api.models.response.ProfileFactors
import com.bravora.android.sdk.api.models.response.UserRegisterResponse
import com.bravora.mfa.R
import com.soldenix.common.ui.lock.PasscodeFragment
import com.soldenix.common.ui.profile.AddEmailFragment
import kba.AnswerKbaFragment
import kba.PickKbaFragment
import org.junit.After
import cn.jpush.android.service.JPushMessageReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import phone.AddPhoneFragmentHost
import phone.ConfirmPhoneFragment
import prefs2.PreferenceStore
import signin.SignInServer
import testsupport.TestPush
import testsupport.TestServer

@RunWith(RobolectricTestRunner::class)
class PairExtraTwoFactorActivityTest {
    private lateinit var server: SignInServer
    private lateinit var device: SignInServer.Account
    private lateinit var controller: ActivityController<PairExtraTwoFactorActivity>

    @Before
    fun setUp() {
        server = TestServer.start()
        device = TestServer.storeAccount(server)
    }

    @After
    fun tearDown() {
        TestServer.stop(server)
    }

    /**
     * Each call builds a new controller and replaces the previous one, so activity then always
     * refers to the latest instance.
     */
    private fun start(response: UserRegisterResponse) {
        val app = RuntimeEnvironment.getApplication()
        controller = Robolectric.buildActivity(
            PairExtraTwoFactorActivity::class.java,
            Intent(app, PairExtraTwoFactorActivity::class.java)
                .putExtra(PairExtraTwoFactorActivity.ARG_USER_REGISTER_RESPONSE, response)
        ).setup()
    }

    private val activity get() = controller.get()

    /**
     * Idles before the lookup so pending fragment transactions have committed. It fails with a
     * null assertion if no fragment is shown.
     */
    private fun screen(): Fragment {
        shadowOf(Looper.getMainLooper()).idle()
        return activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!
    }

    private fun view(id: Int): View = screen().requireView().findViewById(id)

    private fun submit(text: String) {
        (view(R.id.stepInput) as EditText).setText(text)
        view(R.id.btnStepSubmit).performClick()
    }

    private fun pick(index: Int) = (view(R.id.questionList) as LinearLayout).getChildAt(index).performClick()

    /**
     * Key ids are looked up by the name "key" plus the digit, since the ids are not referenced
     * directly here. Idling after each press lets the keypad handle it.
     */
    private fun typePasscode(code: String) = code.forEach {
        view(activity.resources.getIdentifier("key$it", "id", activity.packageName)).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Presses a button on the newest AlertDialog, for example BUTTON_NEGATIVE to decline, then
     * idles so the reaction runs.
     */
    private fun answerDialog(which: Int) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun assertFinishedOk() {
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    /** Mandatory mobile first, then the optional kba and passcode; "disabled" email is dropped. */
    @Test
    fun walksThroughProfileFactorsWithBackSkipAndRecreation() {
        // Factor levels come in mixed case, and "MANDATORY" and "Optional" are expected to behave
        // like their lowercase forms.
        start(UserRegisterResponse(ProfileFactors(emailFactor = "disabled", kbaFactor = "Optional", mobileFactor = "MANDATORY", passcodeFactor = "optional")))

        assertTrue(screen() is AddPhoneFragmentHost)
        assertEquals(View.GONE, view(R.id.btnStepSkip).visibility)
        // Invalid input sets an error on the field and keeps the phone step.
        submit("not a number")
        assertNotNull((view(R.id.stepInput) as EditText).error)
        assertTrue(screen() is AddPhoneFragmentHost)
        // A valid number reaches the server unconfirmed and moves on to the confirmation step.
        submit("+15550123")
        assertTrue(screen() is ConfirmPhoneFragment)
        assertEquals("+15550123", device.phone)
        assertFalse(device.phoneConfirmed)
        // Back returns to phone entry, and the second number then replaces the first on the
        // server.
        activity.onBackPressed()
        assertTrue(screen() is AddPhoneFragmentHost)
        submit("+15550124")
        submit("000000") // the stand-in's codes are 100000..999999
        assertTrue(screen() is ConfirmPhoneFragment)
        // The code the server generated confirms the phone and moves on to kba.
        submit(device.phoneCode!!)
        assertEquals("+15550124", device.phone)
        assertTrue(device.phoneConfirmed)

        assertTrue(screen() is PickKbaFragment)
        assertEquals(3, (view(R.id.questionList) as LinearLayout).childCount)
        // Skipping kba asks for confirmation, and declining keeps the question picker.
        view(R.id.btnStepSkip).performClick()
        answerDialog(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(screen() is PickKbaFragment)
        // Row 1 is the second question. Back from its answer screen returns to the picker, and
        // recreation keeps the picker.
        pick(1)
        assertTrue(screen() is AnswerKbaFragment)
        assertEquals("In which city were you born?", (view(R.id.stepTitle) as TextView).text.toString())
        activity.onBackPressed()
        assertTrue(screen() is PickKbaFragment)

        controller.recreate()
        assertTrue(screen() is PickKbaFragment)
        pick(1)
        submit("Lisbon")
        // The answer is stored under the second question's id, "q2".
        assertEquals("Lisbon", device.kbaAnswers["q2"])

        assertTrue(screen() is PasscodeFragment)
        // Skipping the optional passcode and confirming ends pairing with RESULT_OK.
        view(R.id.buttonSkip).performClick()
        answerDialog(DialogInterface.BUTTON_POSITIVE)
        assertFinishedOk()
    }

    /** Without profileFactors every new user factor is mandatory: no skip, and each must be completed. */
    @Test
    fun newUserFactorsAreAllMandatory() {
        start(UserRegisterResponse(newUserFactors = listOf("passcode", "kba")))

        assertTrue(screen() is PasscodeFragment)
        assertEquals(View.GONE, view(R.id.buttonSkip).visibility)
        // The first entry creates the code and the second confirms it, so the same digits are
        // typed twice.
        typePasscode("1357")
        typePasscode("1357")
        assertEquals("1357", PreferenceStore.instance.getPasscode())

        answerDialog(DialogInterface.BUTTON_NEGATIVE) // no biometrics now
        assertTrue(screen() is PickKbaFragment)
        assertEquals(View.GONE, view(R.id.btnStepSkip).visibility)
        pick(0)
        // A blank answer is not accepted, and the answer screen stays.
        submit(" ")
        assertTrue(screen() is AnswerKbaFragment)
        submit("Rex")
        assertEquals("Rex", device.kbaAnswers["q1"])
        assertFinishedOk()
    }

    /**
     * Delivers a push message whose payload has the operation email_verified, the event the email
     * step waits for.
     */
    private fun emailVerifiedPush() = TestPush.deliver(JPushMessageReceiver.EVENT_MESSAGE) { putExtra(JPushMessageReceiver.EXTRA_EXTRA, """{"operation":"email_verified"}""") }

    @Test
    fun emailStepSendsTheAddressAndGoesOnWhenTheEmailIsVerified() {
        start(UserRegisterResponse(ProfileFactors(emailFactor = "mandatory", kbaFactor = "optional")))

        assertTrue(screen() is AddEmailFragment)
        (view(R.id.editEmail) as EditText).setText("ann@example.com")
        // Adding the address sends it to the server, but the screen stays until verification
        // arrives.
        view(R.id.btnAddEmail).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("ann@example.com"), device.emails.map { it.email })
        assertTrue(screen() is AddEmailFragment)
        emailVerifiedPush()
        assertTrue(screen() is PickKbaFragment)
        emailVerifiedPush() // another step shows: nothing changes
        assertTrue(screen() is PickKbaFragment)
        assertFalse(activity.isFinishing)

        // With email as the only factor, verification finishes the activity with RESULT_OK.
        start(UserRegisterResponse(ProfileFactors(emailFactor = "mandatory")))
        assertTrue(screen() is AddEmailFragment)
        emailVerifiedPush()
        assertFinishedOk()
    }
}
