/*
 * Tests ProfileActivity under Robolectric: it fetches the stored account's profile from a test
 * server and lists it in a RecyclerView of ProfileEditAdapter rows, with toolbar items that switch
 * edit mode on and off. The tests delete rows, edit the name, resend verification, follow add rows
 * into AccountActivity, and react to connectivity callbacks. Rows are addressed by position, so
 * every index depends on the profile built in setUp. The tall screen qualifier matters because
 * holder() casts findViewHolderForAdapterPosition, which yields null for rows that were never laid
 * out.
 */
package com.soldenix.common.ui.profile

import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bravora.android.sdk.api.models.response.UserProfileResponse
import com.bravora.mfa.R
import com.google.android.material.appbar.MaterialToolbar
import com.soldenix.common.ui.pair.AccountActivity
import integrity.AccountMode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import prefs2.PreferenceStore
import signin.SignInServer
import testsupport.TestServer
import testsupport.latestDialogMessage
import userprofile.ProfileEditAdapter
import userprofile.UserProfileStore
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class ProfileActivityTest {
    private lateinit var server: SignInServer
    private lateinit var device: SignInServer.Account
    private lateinit var activity: ProfileActivity
    private lateinit var controller: ActivityController<ProfileActivity>
    /**
     * Read through a getter, because open() replaces activity in each test.
     */
    private val list get() = activity.findViewById<RecyclerView>(R.id.recyclerView)

    @Before
    fun setUp() {
        server = TestServer.start()
        // This profile gives eleven rows. Positions 0, 2, 6 and 8 are the Name, Emails, Phone and
        // Security question headers. Position 1 is the name, 3 and 4 are the confirmed and
        // unconfirmed emails, 5 is the add-email row, 7 is the phone, 9 is the question and 10 is
        // an empty trailing row.
        device = TestServer.storeAccount(server).apply {
            firstName = "Ada"
            lastName = "Lovelace"
            emails += SignInServer.Email("ada@example.com", true)
            emails += SignInServer.Email("ada@work.example")
            phone = "+15550100"
            phoneConfirmed = true
            question = "In which city were you born?"
        }
    }

    @After
    fun tearDown() {
        TestServer.stop(server)
    }

    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /** Opens the screen as the settings' profile row does: no extras, so it fetches the profile. */
    private fun open() {
        controller = Robolectric.buildActivity(ProfileActivity::class.java).setup()
        activity = controller.get()
        settle()
    }

    /**
     * The cast throws if the row at that position is not laid out.
     */
    private fun holder(position: Int) = list.findViewHolderForAdapterPosition(position) as ProfileEditAdapter.Holder

    private fun rows() = (0 until list.adapter!!.itemCount).map { holder(it).text.text.toString() }

    private fun menu(id: Int) {
        // The shadow dispatches the item as if it were chosen from the options menu; settle then
        // lets the resulting reload or redraw run.
        shadowOf(activity).clickMenuItem(id)
        settle()
    }


    /**
     * Yields null while the offline view is hidden, so assertEquals(null, offlineText()) checks
     * that the view is gone.
     */
    private fun offlineText() = activity.findViewById<TextView>(R.id.offlineView).takeIf { it.visibility == View.VISIBLE }?.text

    @Test
    fun fetchesAndListsProfileAndMenuTogglesEditMode() {
        open()
        assertEquals(listOf("Name", "Ada Lovelace", "Emails", "ada@example.com", "ada@work.example (unconfirmed)",
            "+ add additional email", "Phone", "+15550100", "Security question", "In which city were you born?", ""), rows())
        // UserProfileStore flags are filled from the fetched profile, not from the list.
        assertTrue(UserProfileStore.hasPhone && UserProfileStore.hasSecurityQuestion)
        val toolbar = activity.findViewById<MaterialToolbar>(R.id.toolbar)
        val title = activity.findViewById<TextView>(R.id.toolbarTitle)
        assertEquals("Profile", title.text)
        // Delete buttons appear only in edit mode, shown here on the phone row.
        assertEquals(View.GONE, holder(7).delete.visibility)

        menu(R.id.action_profile_edit)
        assertEquals("Edit profile", title.text)
        assertFalse(toolbar.menu.findItem(R.id.action_profile_edit).isVisible)
        assertTrue(toolbar.menu.findItem(R.id.action_profile_stop_edit).isVisible)
        assertEquals(View.VISIBLE, holder(7).delete.visibility)

        menu(R.id.action_profile_stop_edit)
        assertEquals("Profile", title.text)
        assertEquals(View.GONE, holder(7).delete.visibility)
    }

    @Test
    fun editDoesNothingUntilTheProfileIsShown() {
        // With no stored account the fetch fails; the edit item then stays visible, showing that
        // edit is ignored until a profile is shown.
        server.accounts.clear() // the fetch is refused
        open()
        menu(R.id.action_profile_edit)
        assertTrue(activity.findViewById<MaterialToolbar>(R.id.toolbar).menu.findItem(R.id.action_profile_edit).isVisible)
    }

    @Test
    fun liteSettingGivesFragmentItsOwnToolbarAndMenu() {
        // With the lite setting, the fragment shows its own toolbar container, and that toolbar's
        // menu drives edit mode in place of the activity's.
        PreferenceStore.setItsMeLite(true)
        open()
        val bar = activity.findViewById<View>(R.id.toolbarContainer)
        assertEquals(View.VISIBLE, bar.visibility)
        val toolbar = bar.findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.menu.performIdentifierAction(R.id.action_profile_edit, 0)
        settle()
        assertTrue(toolbar.menu.findItem(R.id.action_profile_stop_edit).isVisible)
        assertEquals(View.VISIBLE, holder(7).delete.visibility)
        (0 until toolbar.childCount).map(toolbar::getChildAt).first { it is ImageButton }.performClick()
        // The first ImageButton child of that toolbar, taken as its navigation button, finishes
        // the activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun deletingEmailAndPhoneUpdatesServerAndList() {
        open()
        menu(R.id.action_profile_edit)
        // Position 4 is the unconfirmed work email; removing it shifts later rows up by one, so
        // the phone value moves from 7 to 6.
        holder(4).delete.performClick()
        settle()
        assertEquals(listOf("ada@example.com"), device.emails.map { it.email })
        holder(6).delete.performClick()
        settle()
        assertEquals("", device.phone)
        // The deleted phone's row turns into an add row, so the count stays ten and the phone flag
        // clears.
        assertEquals(listOf("Name", "Ada Lovelace", "Emails", "ada@example.com", "+ add additional email",
            "Phone", "+ add phone number", "Security question", "In which city were you born?", ""), rows())
        assertFalse(UserProfileStore.hasPhone)
    }

    @Test
    fun refusedQuestionDeletionKeepsRowAndShowsServerMessage() {
        open()
        // The question is cleared on the server after the list was fetched, so the row is still
        // shown when the server refuses.
        device.question = "" // removed elsewhere: the server refuses
        menu(R.id.action_profile_edit)
        holder(9).delete.performClick()
        settle()
        assertEquals("No security question to remove", latestDialogMessage())
        // A refusal leaves the row text, the enabled delete button and the store flag all
        // unchanged.
        assertEquals("In which city were you born?", holder(9).text.text)
        assertTrue(holder(9).delete.isEnabled)
        assertTrue(UserProfileStore.hasSecurityQuestion)
    }

    @Test
    fun editedNameIsSplitAndSent() {
        open()
        menu(R.id.action_profile_edit)
        // The text is trimmed, its first word becomes the first name and everything after it
        // becomes the last name.
        holder(1).editName.setText("  Grace Brewster Hopper ")
        // The editor's done action sends the name; no menu action is needed.
        holder(1).editName.onEditorAction(EditorInfo.IME_ACTION_DONE)
        settle()
        assertEquals("Grace", device.firstName)
        assertEquals("Brewster Hopper", device.lastName)
        menu(R.id.action_profile_stop_edit)
        assertEquals("Grace Brewster Hopper", holder(1).text.text)
    }

    @Test
    fun tappingUnconfirmedEmailResendsVerification() {
        open()
        // Tapping a confirmed email shows no dialog; only unconfirmed ones trigger a resend.
        holder(3).itemView.performClick() // confirmed: nothing to send
        settle()
        assertEquals(null, ShadowDialog.getLatestDialog())
        holder(4).itemView.performClick()
        settle()
        assertEquals("A confirmation email was sent to ada@work.example", latestDialogMessage())
    }

    @Test
    fun addRowsOpenAccountActivityWithProfile() {
        // Empty phone and question turn positions 7 and 9 into add rows, alongside the add-email
        // row at 5.
        device.phone = ""
        device.question = ""
        open()
        assertEquals("+ add phone number", holder(7).text.text)
        val expected = mapOf(5 to AccountMode.ADD_EMAIL, 7 to AccountMode.ADD_PHONE, 9 to AccountMode.ADD_SECURITY_QUESTION)
        for ((position, mode) in expected) {
            holder(position).itemView.performClick()
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(AccountActivity::class.java.name, intent.component!!.className)
            assertEquals(mode, intent.getSerializableExtra("ARG_ACCOUNT_MODE"))
            // The profile travels as a bundle extra that holds the parcelable under the same key.
            val profile = intent.getBundleExtra("ARG_USER_PROFILE")!!.getParcelable<UserProfileResponse>("ARG_USER_PROFILE")!!
            assertEquals("Ada", profile.firstName)
        }
    }

    /** Taps the profile row at [position], runs the AccountActivity it starts through [steps], then returns. */
    private fun addThroughAccountActivity(position: Int, steps: AccountActivity.() -> Unit) {
        // Pausing the profile screen while AccountActivity runs and resuming it afterwards mimics
        // returning to it. The assertions after each call expect the rows to reflect the server by
        // then.
        holder(position).itemView.performClick()
        val account = Robolectric.buildActivity(AccountActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        controller.pause()
        settle()
        account.steps()
        assertTrue(account.isFinishing)
        controller.resume()
        settle()
    }

    private fun AccountActivity.enter(text: String) {
        // Every step of AccountActivity shares one input and one submit button.
        findViewById<EditText>(R.id.stepInput).setText(text)
        findViewById<Button>(R.id.btnStepSubmit).performClick()
        settle()
    }

    @Test
    fun addPhoneAndSecurityQuestionRunTheirStepsAndShowOnProfile() {
        device.phone = ""
        device.question = ""
        open()
        addThroughAccountActivity(7) {
            enter("+1 555 0199")
            // A wrong code shows a dialog and keeps the step open. The first back press returns to
            // the number step, as the hint shows, and the second leaves, with the number already
            // stored unconfirmed.
            enter("000000")
            assertEquals("The code is wrong", latestDialogMessage())
            assertFalse(isFinishing)
            onBackPressed() // back to the number, then out
            settle()
            assertEquals("Mobile number", findViewById<EditText>(R.id.stepInput).hint.toString())
            onBackPressed()
        }
        assertEquals("+1 555 0199 (unconfirmed)", holder(7).text.text)
        // The code is read back from the server account; tapping the unconfirmed phone opens the
        // code step directly.
        addThroughAccountActivity(7) { enter(device.phoneCode!!) } // the unconfirmed phone opens its code step
        assertEquals("+1 555 0199", holder(7).text.text)
        assertTrue(device.phoneConfirmed)

        // Picks the first listed question; a blank answer sets a field error, and the next answer
        // is stored under that question's key.
        addThroughAccountActivity(9) {
            (findViewById<LinearLayout>(R.id.questionList).getChildAt(0) as Button).performClick()
            settle()
            enter(" ")
            assertNotNull(findViewById<EditText>(R.id.stepInput).error)
            enter("Rex")
        }
        assertEquals("What was the name of your first pet?", holder(9).text.text)
        assertEquals("Rex", device.kbaAnswers["q1"])
    }

    @Test
    fun offlineViewTellsServerDownFromNoNetworkAndReloadsWhenBack() {
        open()
        // With the server stopped, leaving edit mode reloads; the fetch fails, so the offline text
        // names the server while the earlier rows stay on screen.
        server.stop()
        menu(R.id.action_profile_edit)
        menu(R.id.action_profile_stop_edit) // reloads
        assertEquals("Server offline", offlineText())
        assertEquals("Ada Lovelace", holder(1).text.text)

        // The shadow ConnectivityManager exposes the callbacks the activity registered, so calling
        // onLost on them simulates losing the network.
        val manager = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        val network = ShadowNetwork.newInstance(1)
        manager.networkCallbacks.forEach { it.onLost(network) }
        settle()
        assertEquals("No network", offlineText())

        // A new server with a different, sparser profile. The onAvailable call reloads it, hiding
        // the offline view. Without emails or phone, the rows run Name header, name, Emails
        // header, add email, Phone header, so the add-phone row lands at 5.
        server = TestServer.start()
        TestServer.storeAccount(server).apply { firstName = "Ada"; lastName = "King" }
        manager.networkCallbacks.forEach { it.onAvailable(network) }
        settle()
        assertEquals(null, offlineText())
        assertEquals("Ada King", holder(1).text.text)
        assertEquals("+ add phone number", holder(5).text.text)
    }
}
