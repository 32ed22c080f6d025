/*
 * Drives MainActivity against a local sign-in server, which is started before each test and
 * stopped after it. The stored account's settings flags decide which bottom navigation tabs exist.
 * Tests build the activity with start, which adds each named extra with the value "1" and waits
 * until the menu is filled, because that happens asynchronously. waitFor is the common sync point
 * for all checks. Cases cover tab choice and restore, the More list, policy dialogs, the offline
 * badge, root detection and location requests.
 */
package com.soldenix.common.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ble.BleFragment
import app.totp.TotpFragment
import app.vault.VaultFragment
import api.ApiService
import com.bravora.android.sdk.api.errors.ItsMeError
import com.bravora.android.sdk.api.models.response.UserSettingsResponse
import com.bravora.mfa.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.soldenix.common.ConnectivityMonitor
import com.soldenix.common.ui.start.InvalidAppFragment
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import prefs2.PreferenceStore
import rootcheck.RootDetector
import signin.SignInServer
import testsupport.TestServer
import testsupport.latestDialogMessage
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var server: SignInServer
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Saves the detector's su path list so tearDown can restore it after a test replaces it.
     */
    private val suPaths = RootDetector.suPaths
    /**
     * Three feature flags give a bar short enough to show every tab directly.
     */
    private val threeFlags = UserSettingsResponse(isEnableQRScan = true, isEnableTOTP = true, isEnableApplications = true)
    /**
     * Eight feature flags give more tabs than the bar shows, so the fifth slot becomes More.
     */
    private val eightFlags = UserSettingsResponse(
        isEnableQRScan = true, isEnableTOTP = true, isEnableFido = true, isEnableApplications = true,
        isEnableVault = true, isEnableBLE = true, isEnableHID = true, isEnableCustomFeature1 = true
    )

    @Before
    fun setUp() {
        server = TestServer.start()
    }

    @After
    fun tearDown() {
        RootDetector.suPaths = suPaths
        TestServer.stop(server)
    }

    /** Lets the main looper (and its delayed work) run until [done], while io work ends on its threads. */
    private fun waitFor(done: () -> Boolean) {
        // Polls up to 100 times. Each round advances main looper time by 100 ms so delayed posts
        // fire, then sleeps 20 ms so background threads can finish. After about 10 s of looper
        // time without done returning true, the test fails.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }

    private fun start(vararg extras: String): ActivityController<MainActivity> {
        val intent = Intent(app, MainActivity::class.java)
        extras.forEach { intent.putExtra(it, "1") }
        // Setup alone does not fill the menu. Waiting for at least one item means callers always
        // get a populated bar.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { c -> waitFor { c.get().nav.menu.size() > 0 } }
    }

    private val MainActivity.nav: BottomNavigationView get() = binding.bottomNavLayout.bottomNavigationView
    private fun MainActivity.titles() = (0 until nav.menu.size()).map { nav.menu.getItem(it).title.toString() }
    private fun MainActivity.shown() = supportFragmentManager.findFragmentById(R.id.fragmentContainer)
    private fun MainActivity.toolbarTitle() = binding.toolbarLayout.toolbarTitleView.text.toString()

    @Test
    fun bottomBarFollowsTheAccountFlagsAndKeepsTheTabAcrossRecreation() {
        TestServer.storeAccount(server, settings = threeFlags)
        val controller = start()
        val activity = controller.get()
        // Dashboard and Settings always appear, with the feature tabs placed around them in this
        // order.
        assertEquals(listOf("Dashboard", "QR code", "Offline code", "Settings", "Applications"), activity.titles())
        assertEquals(R.id.action_dashboard, activity.nav.selectedItemId)

        activity.nav.selectedItemId = R.id.action_totp
        waitFor { activity.shown() is TotpFragment }
        assertEquals("OFFLINE CODE", activity.toolbarTitle())
        // Pressing back on a tab other than the dashboard is expected to return to the dashboard
        // rather than leave.
        activity.onBackPressed()
        assertEquals(R.id.action_dashboard, activity.nav.selectedItemId)

        activity.nav.selectedItemId = R.id.action_settings
        // The tab is chosen just before recreate to check that the selection is saved and
        // restored. The fragment is checked by simple name because SettingsFragment is not
        // imported.
        controller.recreate()
        val again = controller.get()
        waitFor { again.nav.menu.size() > 0 }
        assertEquals(R.id.action_settings, again.nav.selectedItemId)
        assertEquals("SETTINGS", again.toolbarTitle())
        assertEquals("SettingsFragment", again.shown()!!.javaClass.simpleName)

        // away from the dashboard, a server error is told as the server being offline
        ApiService.errors.onNext(ItsMeError(ItsMeError.NETWORK, "The server answered 503", 503))
        // A NETWORK error carrying status 503, raised away from the dashboard, is expected to show
        // as "Server offline".
        waitFor { ShadowDialog.getLatestDialog() != null }
        assertEquals("Server offline", latestDialogMessage())
    }

    @Test
    fun vaultAndBluetoothTabsShowTheirScreens() {
        TestServer.storeAccount(server, settings = UserSettingsResponse(isEnableVault = true, isEnableBLE = true))
        val activity = start().get()
        // With only the vault and BLE flags, the bar holds Dashboard and Settings followed by the
        // two feature tabs.
        assertEquals(listOf("Dashboard", "Settings", "Vault", "Bluetooth"), activity.titles())
        for ((tab, screen) in listOf(R.id.action_vault to VaultFragment::class.java, R.id.action_ble to BleFragment::class.java)) {
            activity.nav.selectedItemId = tab
            // Swapping the fragment is asynchronous, so each round waits for the expected fragment
            // class before checking the selection.
            waitFor { screen.isInstance(activity.shown()) }
            assertEquals(tab, activity.nav.selectedItemId)
        }
        assertEquals("BLUETOOTH", activity.toolbarTitle())
    }

    @Test
    fun moreListsTheItemsFromTheFifthOnAndOpensThemInEmptyActivity() {
        TestServer.storeAccount(server, settings = eightFlags)
        val controller = start()
        val activity = controller.get()
        assertEquals(listOf("Dashboard", "QR code", "Offline code", "FIDO", "More"), activity.titles())

        activity.nav.selectedItemId = R.id.action_more
        // The More list is filled asynchronously. It is expected to hold seven rows, the items
        // that did not fit on the bar.
        waitFor { activity.findViewById<RecyclerView>(R.id.list)?.adapter?.itemCount == 7 }
        val list = activity.findViewById<RecyclerView>(R.id.list)
        // Row 1 is expected to open Settings in EmptyActivity for a result, with the back button
        // and toolbar flags both set.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val opened = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(EmptyActivity::class.java.name, opened.component!!.className)
        assertEquals(FragmentType.FRAG_SETTINGS, opened.getSerializableExtra("param_fragment"))
        assertTrue(opened.getBooleanExtra("show_back_button", false) && opened.getBooleanExtra("param_toolbar", false))

        // A result carrying RESULT_SHOW_QRCODE_SCREEN makes Main switch to the QR code tab.
        shadowOf(activity).receiveResult(opened, Activity.RESULT_OK, Intent().putExtra("RESULT_SHOW_QRCODE_SCREEN", true))
        waitFor { activity.nav.selectedItemId == R.id.action_qrcode }

        activity.nav.selectedItemId = R.id.action_more
        // Recreating while More is selected must rebuild the list with the same seven rows.
        controller.recreate()
        waitFor { controller.get().findViewById<RecyclerView>(R.id.list)?.adapter?.itemCount == 7 }
    }

    @Test
    fun timeLimitedPolicyIsSentUnlessSecureStorageIsRequired() {
        // storeAccount returns the server-side account, whose policies map the later asserts read.
        val device = TestServer.storeAccount(server, settings = UserSettingsResponse(requireSecureStorage = true))
        // When secure storage is required, the time-limited extra sends no policy and shows no
        // dialog.
        start("ARG_UNLOCK_WORKSTATION_90SEC")
        assertTrue(device.policies.isEmpty())
        assertNull(ShadowDialog.getLatestDialog())

        TestServer.storeAccount(server, settings = threeFlags)
        // For a normal account, the 90-second MFA extra is expected to send a policy with
        // time_limited_enabled set under key "-1" and to confirm it in a dialog.
        start("ARG_MFA_90SEC")
        waitFor { ShadowDialog.getLatestDialog() != null }
        assertEquals("Policies saved successfully", latestDialogMessage())
        assertTrue(device.policies["-1"]!!["time_limited_enabled"].asBoolean)

        // Once the accounts are cleared, the server no longer knows the device. The wait therefore
        // looks for the dialog text to change away from the previous message.
        server.accounts.clear()
        start("ARG_UNLOCK_WORKSTATION_6HOURS")
        waitFor { latestDialogMessage() != "Policies saved successfully" }
        assertEquals("This device is not paired", latestDialogMessage())
    }

    @Test
    fun settingsBadgeShowsWhileTrackedAndOffline() {
        TestServer.storeAccount(server, settings = UserSettingsResponse(isEnableTrack = true))
        PreferenceStore.setMiranaOptInEnabled(true, "pairing-1")
        RxJavaPlugins.setComputationSchedulerHandler { Schedulers.trampoline() } // Main's 1 s wait runs in line
        val manager = app.getSystemService(ConnectivityManager::class.java)
        val online = manager.activeNetworkInfo
        val connectivity = shadowOf(manager)
        // Clearing the active network makes Main start without a connection, so the Settings badge
        // must appear.
        connectivity.setActiveNetworkInfo(null)
        val offline = start().get()
        waitFor { offline.nav.getBadge(R.id.action_settings) != null }

        // Restores the saved network before starting a second Main. After one second of looper
        // time, that instance must show no badge.
        connectivity.setActiveNetworkInfo(online)
        val controller = start()
        val back = controller.get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNull(back.nav.getBadge(R.id.action_settings))
        // Counts registered network callbacks whose class name begins with ConnectivityMonitor's,
        // which also matches its nested and lambda classes.
        val watchers = { connectivity.networkCallbacks.count { it.javaClass.name.startsWith(ConnectivityMonitor::class.java.name) } }
        val watching = watchers()
        controller.pause().stop().destroy()
        assertEquals(watching - 1, watchers()) // a destroyed Main no longer watches the network
    }

    @Test
    fun integrityCheckCoversARootedDevice() {
        TestServer.storeAccount(server, settings = threeFlags)
        val clean = start().get()
        // One second of looper time lets the integrity check run. On a clean device, no
        // InvalidAppFragment is added.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNull(clean.supportFragmentManager.findFragmentByTag(InvalidAppFragment::class.java.name))

        // createTempFile gives a unique name. Deleting it and recreating it as a directory yields
        // an empty folder to hold a file named su. Pointing suPaths at that folder makes the
        // device look rooted.
        val dir = File.createTempFile("root", "").apply { delete(); mkdirs() }
        File(dir, "su").writeText("")
        RootDetector.suPaths = listOf(dir.path)
        val rooted = start().get()
        // Waits until the fragment's view exists, because the message text can only be read after
        // that.
        waitFor { rooted.supportFragmentManager.findFragmentByTag(InvalidAppFragment::class.java.name)?.view != null }
        assertEquals("This device seems to have been tampered with.", rooted.findViewById<TextView>(R.id.message).text.toString())
    }

    @Test
    fun trackedAccountMakesMainAskForLocation() {
        TestServer.storeAccount(server, settings = threeFlags)
        val untracked = start().get()
        // Advances looper time and sleeps so background work and its posts finish. Only then is it
        // asserted that no permission was requested and the asked-once flag is unset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(untracked).lastRequestedPermission)
        assertFalse(PreferenceStore.isLocationAskedOnce())

        TestServer.storeAccount(server, settings = UserSettingsResponse(isEnableTrack = true))
        // Main asks for fine location only when the account tracks and the opt-in is stored for
        // the pairing.
        PreferenceStore.setMiranaOptInEnabled(true, "pairing-1")
        val tracked = start().get()
        waitFor { PreferenceStore.isLocationAskedOnce() }
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in shadowOf(tracked).lastRequestedPermission.requestedPermissions)
    }
}
