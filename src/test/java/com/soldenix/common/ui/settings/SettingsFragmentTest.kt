/*
 * Tests the settings screen under Robolectric, hosted by EmptyActivity through the FRAG_SETTINGS
 * extra and by MainActivity's settings tab. Switches write PreferenceStore and log Analytics
 * events, and rows show stored values and start their screens. An add-account sheet offers QR or
 * URL pairing. Delete-device and per-account unpair flows end by restarting the launcher on a
 * cleared task. Each test starts a test server and stores its own accounts, and idle() runs queued
 * main-looper work before assertions.
 */
package com.soldenix.common.ui.settings

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import analytics.Analytics
import bottomsheet.BottomSheetFragment
import com.bravora.android.sdk.api.account.ItsMeAccount
import com.bravora.android.sdk.api.models.response.UserSettingsResponse
import com.bravora.mfa.R
import com.soldenix.common.ui.EmptyActivity
import com.soldenix.common.ui.MainActivity
import com.soldenix.common.ui.pair.PairUrlFragment
import com.soldenix.common.ui.help.HelpWebViewActivity
import com.soldenix.common.ui.splash.SplashActivity
import com.soldenix.common.ui.start.StartActivity
import com.soldenix.common.ui.views.RowView
import data.AccountRepository
import integrity.FragmentType
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import prefs2.PreferenceStore
import java.time.Duration
import signin.SignInServer
import testsupport.TestServer

@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {
    private lateinit var server: SignInServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server = TestServer.start()
    }

    @After
    fun tearDown() {
        TestServer.stop(server)
    }

    /**
     * Returns the controller, not just the activity, so a test can pause and resume the screen.
     */
    private fun controller() = Robolectric.buildActivity(
        EmptyActivity::class.java, Intent(app, EmptyActivity::class.java).putExtra("param_fragment", FragmentType.FRAG_SETTINGS)
    ).setup().also { idle() }

    private fun open(): EmptyActivity = controller().get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Robolectric's nextStartedActivity removes the intent it returns, so each call reads the next
     * started screen.
     */
    private fun Activity.nextFragmentType() = shadowOf(this).nextStartedActivity.getSerializableExtra("param_fragment")

    @Test
    fun switchesStoreTheirPreferenceAndLogTheEvent() {
        TestServer.storeAccount(server)
        val activity = open()
        // Both switches start on, so one tap each turns them off.
        activity.findViewById<CompoundButton>(R.id.switchInAppSound).performClick()
        activity.findViewById<CompoundButton>(R.id.switchInAppVibrate).performClick()
        assertFalse(PreferenceStore.isInAppSound)
        assertFalse(PreferenceStore.isInAppVibrate)
        // The destructuring lambda also checks that each of the last two events is named SETTINGS
        // before pairing its type with its description.
        assertEquals(
            listOf("IN_APP_SOUND" to "false", "IN_APP_VIBRATE" to "false"),
            Analytics.events.takeLast(2).map { (event, b) -> assertEquals("SETTINGS", event); b.getString("SETTINGS_TYPE") to b.getString("DESCRIPTION") }
        )

        // Turning the lite setting on finishes the activity and starts the settings screen again.
        activity.findViewById<CompoundButton>(R.id.switchItsMeLite).performClick()
        assertTrue(PreferenceStore.isItsMeLite)
        assertTrue(activity.isFinishing)
        assertEquals(FragmentType.FRAG_SETTINGS, activity.nextFragmentType())
    }

    @Test
    fun rowsShowStoredValuesAndOpenTheirScreens() {
        // Three stored accounts make three list rows; position 1 is account "b", and its intent
        // carries that account inside the param_bundle extra.
        listOf("a", "b", "c").forEach { TestServer.storeAccount(server, it) }
        PreferenceStore.setLanguageId("DE")
        val screen = controller()
        val activity = screen.get()
        val quickAccess = activity.findViewById<RowView>(R.id.rowQuickAccess)
        assertEquals("Off", quickAccess.binding.value.text.toString())
        assertEquals("Deutsch", activity.findViewById<RowView>(R.id.row_language).binding.value.text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.clProfile).visibility)

        val list = activity.findViewById<RecyclerView>(R.id.recyclerSettings)
        assertEquals(3, list.adapter!!.itemCount)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val accountIntent = shadowOf(activity).nextStartedActivity
        assertEquals(FragmentType.FRAG_ACCOUNT_SETTING, accountIntent.getSerializableExtra("param_fragment"))
        assertEquals("b", accountIntent.getBundleExtra("param_bundle")!!.getParcelable<ItsMeAccount>("ARG_MENU_ITEM_ACCOUNT")!!.pairingUid())

        activity.findViewById<View>(R.id.row_language).performClick()
        assertEquals(FragmentType.FRAG_LANGUAGE, activity.nextFragmentType())
        quickAccess.performClick()
        assertEquals(FragmentType.FRAG_QUICK_ACCESS, activity.nextFragmentType())
        activity.findViewById<View>(R.id.textHelp).performClick()
        assertEquals(HelpWebViewActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // Quick access reads Off without a passcode; after one is set, a pause and resume
        // refreshes the row to On.
        PreferenceStore.setPasscode("1234")
        screen.pause().resume()
        assertEquals("On", quickAccess.binding.value.text.toString())
    }

    /** Main with its settings tab chosen, once the bar has its tabs. */
    private fun mainSettingsTab(): MainActivity {
        // The bottom bar's tabs may arrive after setup. The loop idles the looper for 100 ms plus
        // a 20 ms real sleep while the menu is empty, giving up after 50 rounds (about 5 s of
        // looper time).
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nav = activity.binding.bottomNavLayout.bottomNavigationView
        repeat(50) { if (nav.menu.size() == 0) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20) } }
        nav.selectedItemId = R.id.action_settings
        idle()
        return activity
    }

    @Test
    fun addAccountInTheSettingsTabOffersQrOrUrl() {
        // QR scan enabled in the account's settings, so the add-account sheet offers both choices.
        TestServer.storeAccount(server, settings = UserSettingsResponse(isEnableQRScan = true))
        val activity = mainSettingsTab()
        val nav = activity.binding.bottomNavLayout.bottomNavigationView
        fun choose(id: Int) {
            // Reselects the settings tab on every call, because the QR choice moves the bar to
            // another tab.
            nav.selectedItemId = R.id.action_settings
            idle()
            activity.findViewById<View>(R.id.btnAddAccount).performClick()
            idle()
            // The sheet is a child of the settings fragment's manager, found under
            // BottomSheetFragment.TAG, and its choices live in its dialog.
            val settings = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!
            (settings.childFragmentManager.findFragmentByTag(BottomSheetFragment.TAG) as DialogFragment).dialog!!.findViewById<View>(id).performClick()
            idle()
        }
        choose(R.id.qr)
        // QR switches the bar to the scanner tab, while URL replaces the container's fragment with
        // PairUrlFragment.
        assertEquals(R.id.action_qrcode, nav.selectedItemId)
        choose(R.id.url)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is PairUrlFragment)
    }

    /**
     * Builds whichever activity the intent names, so a chain of launches can be followed without
     * knowing each class in advance.
     */
    @Suppress("UNCHECKED_CAST")
    private fun start(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get().also { idle() }

    /** [from] closed and started the launcher on a cleared task, which goes through Splash and Guide to Start. */
    private fun assertStartsAfresh(from: Activity) {
        assertTrue(from.isFinishing)
        val launch = shadowOf(from).nextStartedActivity
        assertEquals(app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component, launch.component)
        val task = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // Masks only the two task flags, so other flags on the launch intent do not fail the
        // check.
        assertEquals(task, launch.flags and task)
        val splash = start(launch)
        assertEquals(SplashActivity::class.java, splash.javaClass)
        val guide = start(shadowOf(splash).nextStartedActivity)
        val welcome = start(shadowOf(guide).nextStartedActivity)
        assertEquals(StartActivity::class.java, welcome.javaClass)
        assertEquals("Welcome", welcome.findViewById<TextView>(R.id.screenTitle).text.toString())
    }

    @Test
    fun deleteDeviceInTheSettingsTabUnpairsClearsAndStartsAfresh() {
        TestServer.storeAccount(server, "a")
        TestServer.storeAccount(server, "b")
        val activity = mainSettingsTab()
        // The passcode is set after the screen opens, so its removal can only come from the delete
        // flow.
        PreferenceStore.setPasscode("123456")
        activity.findViewById<View>(R.id.btnDeleteDevice).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // Both accounts are unpaired on the server in storage order before local data is cleared.
        assertEquals(listOf("a", "b"), server.unpaired)
        assertTrue(AccountRepository.accounts().isEmpty())
        assertNull(PreferenceStore.getPasscode())
        assertStartsAfresh(activity)
    }

    @Test
    fun deleteDeviceWithRequiredSecureStorageOnlyInforms() {
        // With secure storage required, confirming the delete only opens a second dialog
        // mentioning it. Nothing is unpaired, the account stays and the screen stays open.
        TestServer.storeAccount(server, settings = UserSettingsResponse(requireSecureStorage = true))
        val activity = open()
        activity.findViewById<View>(R.id.btnDeleteDevice).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val info = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(info.findViewById<TextView>(android.R.id.message)!!.text.contains("secure storage"))
        assertTrue(server.unpaired.isEmpty())
        assertEquals(1, AccountRepository.accounts().size)
        assertFalse(activity.isFinishing)
    }

    /** Settings -> the account row -> its settings screen, started from the intent the row sends. */
    private fun openAccountRow(position: Int): EmptyActivity {
        // Builds the settings screen, taps the row at position, then builds the account screen
        // from the intent that tap started.
        val list = open().findViewById<RecyclerView>(R.id.recyclerSettings)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        val intent = shadowOf(list.context as Activity).nextStartedActivity
        return Robolectric.buildActivity(EmptyActivity::class.java, intent).setup().get().also { idle() }
    }

    /** Opens the unpair sheet from the account screen and taps the sheet's [row]; returns whether the full-unpair row showed. */
    private fun EmptyActivity.unpairThrough(row: Int): Boolean {
        // The sheet's full-unpair row visibility is read before the tap, because the tap may close
        // the sheet.
        findViewById<View>(R.id.btnUnpair).performClick()
        idle()
        val screen = supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!
        val sheet = (screen.childFragmentManager.findFragmentByTag(BottomSheetFragment.TAG) as DialogFragment).dialog!!
        val fullUnpairShown = sheet.findViewById<View>(R.id.textFullUnpair).visibility == View.VISIBLE
        sheet.findViewById<View>(row).performClick()
        idle()
        return fullUnpairShown
    }

    @Test
    fun accountSettingsUnpairOneAccountOrDeleteTheDevice() {
        TestServer.storeAccount(server, "a")
        TestServer.storeAccount(server, "b")
        val account = openAccountRow(1)
        assertEquals("user-b", account.findViewById<RowView>(R.id.rowAccount).binding.title.text.toString())
        // With two accounts the full-unpair row is shown; the plain unpair removes only "b" and
        // closes the account screen without starting another.
        assertTrue(account.unpairThrough(R.id.buttonUnpair))
        assertEquals(listOf("b"), server.unpaired)
        assertEquals(listOf("a"), AccountRepository.accounts().map { it.pairingUid() })
        assertTrue(account.isFinishing)
        assertNull(shadowOf(account).nextStartedActivity)

        PreferenceStore.setPasscode("123456")
        // Full unpair from the remaining account wipes accounts and passcode. Since
        // server.unpaired accumulates across this test, it now lists "b" then "a".
        val full = openAccountRow(0)
        full.unpairThrough(R.id.textFullUnpair)
        assertEquals(listOf("b", "a"), server.unpaired)
        assertTrue(AccountRepository.accounts().isEmpty())
        assertNull(PreferenceStore.getPasscode())
        assertStartsAfresh(full)

        // With a single account, a plain unpair of that last account also clears everything and
        // restarts the app.
        TestServer.storeAccount(server, "c")
        val last = openAccountRow(0)
        last.unpairThrough(R.id.buttonUnpair)
        assertEquals(listOf("b", "a", "c"), server.unpaired)
        assertTrue(AccountRepository.accounts().isEmpty())
        assertStartsAfresh(last)
    }
}
