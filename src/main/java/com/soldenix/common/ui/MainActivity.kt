/*
 * Hosts the main screen: a bottom navigation bar whose tabs are rebuilt from the account's feature
 * flags, and one fragment container whose content follows the selected tab. Selecting a tab finds
 * an attached fragment by its class-name tag or creates one. It then saves the outgoing tab's
 * state, binds the incoming one through FragmentStateHelper and replaces the container. Saved
 * instance state carries the toolbar title, the helper's bundle and the selected item id; that id
 * waits in restoredItemId until the next menu build can select it. Intent extras can send a
 * time-limited policy, and each resume may start a connectivity-driven settings badge and a
 * delayed integrity check.
 */
package com.soldenix.common.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.coroutineScope
import androidx.lifecycle.flowWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.bravora.android.sdk.api.account.ItsMeAccount
import com.bravora.android.sdk.api.errors.ItsMeError
import com.bravora.android.sdk.api.models.PolicyOptions
import com.bravora.mfa.R
import com.soldenix.common.ConnectivityMonitor
import com.soldenix.common.DialogHelper
import com.soldenix.common.localization.LocalizedStrings
import com.soldenix.common.model.DynamicMenu
import com.soldenix.common.ui.fido.FidoHomeFragment
import com.soldenix.common.ui.pair.PairUrlFragment
import com.soldenix.common.ui.qrcode.SmartQRCodeFragment
import com.soldenix.common.ui.settings.SettingsFragment
import com.soldenix.common.ui.transaction.ApplicationDetailFragment
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import api.ApiService
import app.applications.ApplicationsFragment
import data.AccountRepository
import data.PendingQrStore
import databinding.ActivityMainBinding
import app.hid.HidFragment
import integrity.FragmentType
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import location.LocationTracker
import menu.MoreFragment
import prefs2.PreferenceStore
import progress.ProgressIndicator
import security.IntegrityChecker
import session.SessionTracker
import app.totp.TotpFragment
import app.vault.VaultFragment
import app.ble.BleFragment
import dateutils.DateFormatter
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.TimeUnit

class MainActivity : BaseActivity() {

    /**
     * Assigned in onCreate before setupBottomNav registers the listeners that use it, so any
     * selection the menu build fires already has a helper to bind to.
     */
    private lateinit var stateHelper: FragmentStateHelper

    /**
     * Inflated on first access; setContentView in onCreate is that first access, so every later
     * lookup reads the hierarchy that is on screen.
     */
    val binding: ActivityMainBinding by lazy { ActivityMainBinding.inflate(layoutInflater) }
    override var showFlavorTag = true
    /**
     * Fragment last shown for each menu item id, except the QR tab; saveCurrentFragmentState reads
     * the entry of the still-selected id to save its state before a switch.
     */
    private val fragments = mutableMapOf<Int, Fragment>()
    /**
     * Challenge read from PendingQrStore; onItemSelected passes it only to a newly created QR
     * fragment and clears it whenever the QR tab is chosen.
     */
    private var pendingQrArg: String? = null
    /**
     * Saved selected id, or 0 when there is none; buildBottomMenu reads it once and resets it, so
     * only the first menu build after recreation can restore a tab.
     */
    private var restoredItemId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        initViews(binding.mainLayout)

        stateHelper = FragmentStateHelper(supportFragmentManager)

        setupBottomNav()

        // Collected while the lifecycle is at least CREATED; null accounts are dropped, and
        // distinctUntilChangedBy rebuilds the menu only when mobileCredential differs from the
        // last account emitted, so other account changes leave the current tab alone.
        lifecycle.coroutineScope.launch {
            AccountRepository.flow
                .flowWithLifecycle(lifecycle, Lifecycle.State.CREATED)
                .transformLatest { account ->
                    account?.let {
                        emit(it)
                    }
                }.distinctUntilChangedBy { it.mobileCredential }
            .collect { account ->
                buildBottomMenu(account)
            }
        }

        if (savedInstanceState != null) {
            binding.toolbarLayout.toolbarTitleView.text =
                savedInstanceState.getString(STATE_TOOLBAR_TITLE)
            // Restored before the saved tab is selected (in buildBottomMenu, once the menu exists),
            // because selecting it fires onItemSelected, which binds fragment state through stateHelper.
            savedInstanceState.getBundle(STATE_HELPER)
                ?.let(stateHelper::restoreState)

            // getInt returns 0 when the key is absent, and no menu item has resource id 0, so
            // buildBottomMenu then falls back to the first item.
            restoredItemId = savedInstanceState.getInt(STATE_BOTTOM_NAV_ACTION)
        } else {
            setupDefaultTab()
        }

        // Each extra is checked on its own, so one intent can send several policies. This one
        // requests a 90-second window, not one-time, for application id "-1". The two below pass
        // an empty id: one for a one-time 90-second window, the other for a six-hour window.
        if (intent.getStringExtra("ARG_MFA_90SEC") != null) {
            createTimeLimitedPolicy("-1", "credential_provider", false, false)
        }

        if (intent.getStringExtra("ARG_UNLOCK_WORKSTATION_90SEC") != null) {
            createTimeLimitedPolicy("", "credential_provider", true, false)
        }

        if (intent.getStringExtra("ARG_UNLOCK_WORKSTATION_6HOURS") != null) {
            createTimeLimitedPolicy("", "credential_provider", false, true)
        }

        observeAuditLogs()
    }

    @SuppressLint("CheckResult")
    override fun onResume() {
        super.onResume()
        SessionTracker.setActive(false)

        // The subscribed flag keeps this to a single subscription across resumes, ended with the
        // activity. The first badge update waits 1000 ms after subscribing.
        if (!PreferenceStore.isLockAccount && !subscribed) {
            addDisposable(ConnectivityMonitor.instance.onlineStatus()
                .delaySubscription(1000, TimeUnit.MILLISECONDS)
                .subscribe { updateSettingsBadge() })
            subscribed = true
        }

        // Every resume launches its own delayed check.
        startDelayedInit()
    }

    @SuppressLint("CheckResult")
    private fun createTimeLimitedPolicy(
        applicationId: String,
        applicationType: String,
        oneTime: Boolean,
        sixHours: Boolean = false
    ) {
        // The window starts now and ends 90 seconds later, or 6 hours later with sixHours. For
        // example, a call at 12:00:00 UTC gives bounds 12:00:00 and 12:01:30, both formatted by
        // DateFormatter.dateToISO8601.
        val timezone = TimeZone.getTimeZone("UTC")
        val lowerBound = Date()
        val calendar = Calendar.getInstance(timezone)
        calendar.time = lowerBound
        if (sixHours) {
            calendar.add(Calendar.HOUR, 6)
        } else {
            calendar.add(Calendar.SECOND, 90)
        }
        val upperBound = calendar.time
        // Every policy sent here is enabled with the action "accept"; only the one-time flag, the
        // bounds and applicationType differ between calls.
        val options = PolicyOptions().apply {
            timeLimitedOneTime = oneTime
            timeLimitedEnabled = true
            timeLimitedAction = "accept"
            timeLimitedLowerBound = DateFormatter.dateToISO8601(lowerBound)
            timeLimitedUpperBound = DateFormatter.dateToISO8601(upperBound)
            this.applicationType = applicationType
        }

        // Sent only when user settings are absent or don't require secure storage; otherwise the
        // method returns with no request and no dialog.
        val userSettings = ApiService.instance.userSettings
        if (userSettings == null || !userSettings.requireSecureStorage) {
            // Work runs on the IO scheduler and results arrive on the main thread, because each
            // outcome shows a dialog on this activity. An unsuccessful result shows its error
            // message, and a thrown error shows the throwable's message.
            ApiService.instance.setPolicy(applicationId, options)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ result ->
                    if (result.isSuccessful) {
                        DialogHelper.show(
                            this@MainActivity,
                            false,
                            LocalizedStrings.string(getString(R.string.policies_saved_successfully))
                        )
                    } else {
                        DialogHelper.show(
                            this@MainActivity,
                            false,
                            result.error.message
                        )
                    }
                }, { error -> DialogHelper.show(this@MainActivity, false, error.message) })
        }
    }

    /**
     * While the dashboard's ApplicationDetailFragment fills the container, timeout errors skip the
     * base handling entirely.
     */
    override fun onErrorTimeout(error: ItsMeError) {
        if (supportFragmentManager.findFragmentById(R.id.fragmentContainer) is ApplicationDetailFragment) return
        super.onErrorTimeout(error)
    }

    override fun onErrorNoInternet(error: ItsMeError) {
        if (supportFragmentManager.findFragmentById(R.id.fragmentContainer) is ApplicationDetailFragment) return
        super.onErrorNoInternet(error)
    }

    /**
     * Date-time errors are skipped on both the dashboard and the FIDO tab.
     */
    override fun onErrorDateTime(error: ItsMeError) {
        val fragment = supportFragmentManager.findFragmentById(R.id.fragmentContainer)
        if (fragment is ApplicationDetailFragment || fragment is FidoHomeFragment) return

        super.onErrorDateTime(error)
    }

    /**
     * The saved id may be any item in the current bar; onCreate's next menu build selects it only
     * if the rebuilt bar still contains it.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(
            STATE_BOTTOM_NAV_ACTION,
            binding.bottomNavLayout.bottomNavigationView.selectedItemId
        )
        outState.putString(STATE_TOOLBAR_TITLE, binding.toolbarLayout.toolbarTitleView.text.toString())
        outState.putBundle(STATE_HELPER, stateHelper.saveState())
        super.onSaveInstanceState(outState)
    }

    /**
     * Setting selectedItemId fires onItemSelected, which hands pendingQrArg to the QR fragment.
     * Nothing happens when the store has no data.
     */
    private fun selectPendingQrCode() {
        PendingQrStore.getData()?.let { encryptedChallenge ->
            pendingQrArg = encryptedChallenge
            binding.bottomNavLayout.bottomNavigationView.selectedItemId = R.id.action_qrcode
        }
    }

    /**
     * The 500 ms wait runs in the lifecycle's coroutine scope, so a check still waiting is
     * cancelled if the activity is destroyed first.
     */
    private fun startDelayedInit() {
        lifecycle.coroutineScope.launch {
            delay(500)
            IntegrityChecker.check(this@MainActivity)
        }
    }

    private var subscribed = false

    /**
     * The red badge shows only when the account is not locked, tracking is enabled, the opt-in
     * preference is on and the device is offline; every other combination removes it. Runs from
     * the connectivity subscription and 300 ms after each menu build.
     */
    private fun updateSettingsBadge() {
        if (PreferenceStore.isLockAccount) {
            binding.bottomNavLayout.bottomNavigationView.removeBadge(R.id.action_settings)
        } else {
            // Null user settings count as tracking disabled because of the != true test.
            if (ApiService.userSettings?.isEnableTrack != true) {
                binding.bottomNavLayout.bottomNavigationView.removeBadge(R.id.action_settings)
                return
            }

            val optIn = PreferenceStore.isMiranaOptInEnabled
            if (optIn && ConnectivityMonitor.instance.isOnline()) {
                binding.bottomNavLayout.bottomNavigationView.removeBadge(R.id.action_settings)
            } else if (optIn && !ConnectivityMonitor.instance.isOnline()) {
                binding.bottomNavLayout.bottomNavigationView.getOrCreateBadge(R.id.action_settings).apply {
                    backgroundColor = ContextCompat.getColor(this@MainActivity, R.color.color_red)
                }
            } else {
                binding.bottomNavLayout.bottomNavigationView.removeBadge(R.id.action_settings)
            }
        }
    }

    /**
     * Rebuilds the whole bottom menu from the account's feature flags and then selects the
     * dashboard tab (after recreation, the saved tab when the bar still has it).
     */
    private fun buildBottomMenu(account: ItsMeAccount) {
        // Hidden at the end of this method, before the delayed badge update and pending-QR
        // selection launched below have run.
        ProgressIndicator.show()

        // Asserted non-null, so an account without user settings throws here.
        val accountInfo = account.userSettings()!!

        binding.bottomNavLayout.bottomNavigationView.menu.clear()

        // The list is held by the connectivity monitor and is cleared before refilling, so it
        // mirrors the latest build; its order decides which items reach the bar.
        val menuItems = ConnectivityMonitor.instance.menuItems
        menuItems.clear()

        // Dashboard and settings are added unconditionally, so the list has at least two items,
        // which the menuItems[1] selection below relies on.
        menuItems.add(DynamicMenu(R.id.action_dashboard, LocalizedStrings.string(getString(R.string.bottom_item_dashboard)),
            R.drawable.ic_dashboard, FragmentType.FRAG_HISTORY))

        if (accountInfo.isEnableQRScan) {
            menuItems.add(DynamicMenu(R.id.action_qrcode, LocalizedStrings.string(getString(R.string.bottom_item_qr_code)),
                R.drawable.ic_qrcode, FragmentType.FRAG_QR_SCAN))
        }

        if (accountInfo.isEnableTOTP) {
            menuItems.add(DynamicMenu(R.id.action_totp, LocalizedStrings.string(getString(R.string.bottom_item_offline_code)),
                R.drawable.ic_totp, FragmentType.FRAG_TOTP))
        }

        if (accountInfo.isEnableFido) {
            menuItems.add(DynamicMenu(R.id.action_fido, LocalizedStrings.string(getString(R.string.bottom_item_fido)),
                R.drawable.ic_fido, FragmentType.FRAG_FIDO))
        }

        menuItems.add(DynamicMenu(R.id.action_settings, LocalizedStrings.string(getString(R.string.bottom_item_settings)),
            R.drawable.ic_settings, FragmentType.FRAG_SETTINGS))

        if (accountInfo.isEnableApplications) {
            menuItems.add(DynamicMenu(R.id.action_applications, LocalizedStrings.string(getString(R.string.bottom_item_applications)),
                R.drawable.ic_account, FragmentType.FRAG_APPLICATIONS))
        }

        if (accountInfo.isEnableVault) {
            menuItems.add(DynamicMenu(R.id.action_vault, LocalizedStrings.string(getString(R.string.bottom_item_vault)),
                R.drawable.ic_vault, FragmentType.FRAG_VAULT))
        }

        if (accountInfo.isEnableBLE) {
            menuItems.add(DynamicMenu(R.id.action_ble, LocalizedStrings.string(getString(R.string.bottom_item_ble)),
                R.drawable.ic_ble, FragmentType.FRAG_BLE))
        }

        if (accountInfo.isEnableHID) {
            menuItems.add(DynamicMenu(R.id.action_hid, LocalizedStrings.string(getString(R.string.bottom_item_hid)),
                R.drawable.ic_hid, FragmentType.FRAG_HID))
        }

        if (accountInfo.isEnableCustomFeature1) {
            menuItems.add(DynamicMenu(R.id.action_custom_feature_1, LocalizedStrings.string(getString(R.string.bottom_item_custom_1)),
                R.drawable.ic_more, FragmentType.FRAG_CUSTOM_FEATURE_1))
        }

        if (accountInfo.isEnableCustomFeature2) {
            menuItems.add(DynamicMenu(R.id.action_custom_feature_2, LocalizedStrings.string(getString(R.string.bottom_item_custom_2)),
                R.drawable.ic_more, FragmentType.FRAG_CUSTOM_FEATURE_2))
        }

        if (accountInfo.isEnableCustomFeature3) {
            menuItems.add(DynamicMenu(R.id.action_custom_feature_3, LocalizedStrings.string(getString(R.string.bottom_item_custom_3)),
                R.drawable.ic_more, FragmentType.FRAG_CUSTOM_FEATURE_3))
        }

        // Up to five items go straight into the bar. With six or more, only the first four are
        // shown and a fifth slot opens More. For example, dashboard, QR, TOTP, FIDO, settings and
        // vault gives the first four plus More, leaving settings and vault off the bar.
        if (menuItems.size <= 5) {
            menuItems.forEachIndexed { idx, item ->
                binding.bottomNavLayout.bottomNavigationView.menu.add(Menu.NONE, item.id, idx, item.title).setIcon(item.icon)
            }
        } else {
            for (i in 0..3) {
                val item = menuItems[i]
                binding.bottomNavLayout.bottomNavigationView.menu.add(Menu.NONE, item.id, i, item.title).setIcon(item.icon)
            }

            binding.bottomNavLayout.bottomNavigationView.menu.add(Menu.NONE, R.id.action_more, 4, LocalizedStrings.string(getString(R.string.bottom_item_more))).setIcon(R.drawable.ic_more)
        }

        // Runs after the items are added, since it walks the menu view's current children.
        styleBottomNavLabels()
        binding.bottomNavLayout.bottomNavigationView.invalidate()

        observeTrackingState()

        // The 300 ms delay lets the synchronous tab selection below happen first, so a pending QR
        // challenge then switches away from the dashboard.
        lifecycleScope.launch {
            delay(300)
            updateSettingsBadge()

            selectPendingQrCode()
        }

        // The saved id counts only if the rebuilt bar holds it. For example, a saved vault tab now
        // hidden behind More is not found, so the dashboard is selected.
        val restored = restoredItemId.takeIf { binding.bottomNavLayout.bottomNavigationView.menu.findItem(it) != null }
        restoredItemId = 0
        // Select the second item first so that selecting the first one always fires the listener
        // (not for a saved tab coming back: that would remove its restored fragment)
        if (restored == null) binding.bottomNavLayout.bottomNavigationView.selectedItemId = menuItems[1].id
        binding.bottomNavLayout.bottomNavigationView.selectedItemId = restored ?: menuItems[0].id

        ProgressIndicator.hide()
    }

    /**
     * Asks for the tracking state on every menu build. When tracking is on, it requests location
     * permissions and records that they were asked; when off, it resets tracking.
     */
    private fun observeTrackingState() {
        LocationTracker.instance.requestTrackingState { trackingEnabled: Boolean ->
            if (trackingEnabled) {
                LocationTracker.instance.requestLocationPermissions(this@MainActivity)
                if (!PreferenceStore.isLocationAskedOnce()) {
                    PreferenceStore.setLocationAskedOnce(true)
                }
            } else {
                LocationTracker.instance.resetTracking()
            }
        }
    }

    private fun setupDefaultTab() {

    }

    private fun observeAuditLogs() {

    }

    /**
     * Registered before any menu exists so the first selection made in buildBottomMenu reaches
     * onItemSelected.
     */
    private fun setupBottomNav() {
        binding.bottomNavLayout.bottomNavigationView.setOnItemReselectedListener(this::onItemReselected)
        binding.bottomNavLayout.bottomNavigationView.setOnItemSelectedListener(this::onItemSelected)
    }

    private fun onItemReselected(menuItem: MenuItem) {

    }

    /**
     * Each tab reuses a fragment found by its class-name tag, the tag showFragment commits with,
     * and creates one only when none is attached. Ids without a case return false, so the bar
     * doesn't change its selection.
     */
    private fun onItemSelected(menuItem: MenuItem): Boolean {
        val title: String
        var showToolbar = false
        val fragment = when (menuItem.itemId) {
            R.id.action_dashboard -> {
                title = LocalizedStrings.string(getString(R.string.dashboard_screen_title))
                showToolbar = true
                supportFragmentManager.findFragmentByTag(ApplicationDetailFragment::class.java.name) ?: ApplicationDetailFragment.newInstance(null, true)
            }
            R.id.action_applications -> {
                title = LocalizedStrings.string(getString(R.string.applications_screen_title))
                showToolbar = true
                supportFragmentManager.findFragmentByTag(ApplicationsFragment::class.java.name) ?: ApplicationsFragment.newInstance()
            }
            R.id.action_qrcode -> {
                // Only a newly created fragment receives pendingQrArg; it is cleared below either
                // way.
                val qrFragment = supportFragmentManager.findFragmentByTag(SmartQRCodeFragment::class.java.name) ?: SmartQRCodeFragment.newInstance(encryptedChallenge = pendingQrArg)
                title = LocalizedStrings.string(getString(R.string.qrlogin_screen_title))
                pendingQrArg = null
                showToolbar = true
                qrFragment
            }
            R.id.action_fido -> {
                // showToolbar stays false for FIDO, so the toolbar keeps its previous setup and
                // this empty title is never used.
                title = ""
                supportFragmentManager.findFragmentByTag(FidoHomeFragment::class.java.name) ?: FidoHomeFragment.newInstance()
            }
            R.id.action_settings -> {
                title = LocalizedStrings.string(getString(R.string.settings_screen_title))
                showToolbar = true
                supportFragmentManager.findFragmentByTag(SettingsFragment::class.java.name) ?: SettingsFragment.newInstance()
            }
            R.id.action_hid -> {
                title = LocalizedStrings.string(getString(R.string.hid_screen_title))
                showToolbar = true
                supportFragmentManager.findFragmentByTag(HidFragment::class.java.name) ?: HidFragment.newInstance()
            }
            R.id.action_totp -> {
                title = LocalizedStrings.string(getString(R.string.totp_screen_title))
                showToolbar = true
                supportFragmentManager.findFragmentByTag(TotpFragment::class.java.name) ?: TotpFragment.newInstance()
            }
            R.id.action_vault -> {
                title = LocalizedStrings.string(getString(R.string.vault_screen_title))
                showToolbar = true
                supportFragmentManager.findFragmentByTag(VaultFragment::class.java.name) ?: VaultFragment.newInstance()
            }
            R.id.action_ble -> {
                title = LocalizedStrings.string(getString(R.string.ble_screen_title))
                showToolbar = true
                supportFragmentManager.findFragmentByTag(BleFragment::class.java.name) ?: BleFragment.newInstance()
            }
            R.id.action_more -> {
                title = LocalizedStrings.string(getString(R.string.more_screen_title))
                showToolbar = true
                supportFragmentManager.findFragmentByTag(MoreFragment::class.java.name) ?: MoreFragment.create()
            }
            else -> return false
        }

        // The QR fragment is left out of fragments and stateHelper, so its state is neither saved
        // nor bound. For other tabs the outgoing tab's state is saved first, while selectedItemId
        // still holds the previous item, and the new fragment is bound before it is shown.
        if (fragment !is SmartQRCodeFragment) {
            fragments[menuItem.itemId] = fragment
            saveCurrentFragmentState()
            stateHelper.bind(fragment, menuItem.itemId)
        }
        showFragment(fragment)

        if (showToolbar) {
            // The title is upper-cased for the toolbar.
            setupToolbar(false, title.uppercase(), true)
        }
        return true
    }

    private fun styleBottomNavLabels() {
        // Expects the bar's first child to be the menu view and each of its children an item view;
        // the casts throw otherwise.
        val menuView = binding.bottomNavLayout.bottomNavigationView.getChildAt(0) as BottomNavigationMenuView
        for (i in 0 until menuView.childCount) {
            val itemView = menuView.getChildAt(i) as BottomNavigationItemView

            val icon = itemView.findViewById<ImageView>(R.id.icon)

            val largeLabel = itemView.findViewById<TextView>(
                R.id.navigation_bar_item_large_label_view
            )

            val smallLabel = itemView.findViewById<TextView>(
                R.id.navigation_bar_item_small_label_view
            )

            largeLabel.apply {
                // Top padding of 30 px and -15 px of extra line spacing let long labels wrap onto
                // centered lines. Both label views get the same styling, so wrapping looks alike
                // whether the item is selected or not.
                setPadding(0, 30, 0, 0)
                isSingleLine = false
                gravity = Gravity.CENTER
                setLineSpacing(-15F, 1f)
                includeFontPadding = false
            }

            smallLabel.apply {
                setPadding(0, 30, 0, 0)
                isSingleLine = false
                gravity = Gravity.CENTER
                setLineSpacing(-15F, 1f)
                includeFontPadding = false
            }
        }
    }

    /**
     * Reads the bar's current selection, still the outgoing tab when called from onItemSelected.
     * With no entry, nothing is saved, for example on the first selection or when leaving the QR
     * tab.
     */
    private fun saveCurrentFragmentState() {
        fragments[binding.bottomNavLayout.bottomNavigationView.selectedItemId]?.let {
            stateHelper.save(it, binding.bottomNavLayout.bottomNavigationView.selectedItemId)
        }
    }

    /**
     * The class-name tag is what onItemSelected and showPairUrl look up to reuse fragments; commit
     * is asynchronous and nothing goes on the back stack.
     */
    private fun showFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment, fragment.javaClass.name).commit()
    }

    /**
     * Back from any other tab returns to the dashboard; only on the dashboard does the activity
     * handle back normally.
     */
    override fun onBackPressed() {
        if (binding.bottomNavLayout.bottomNavigationView.selectedItemId != R.id.action_dashboard) {
            binding.bottomNavLayout.bottomNavigationView.selectedItemId = R.id.action_dashboard
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Replaces the container without touching the bar or saving tab state, so the selected item
     * still names the tab shown before.
     */
    fun showPairUrl() {
        val fragment = supportFragmentManager.findFragmentByTag(PairUrlFragment::class.java.name) ?: PairUrlFragment.newInstance()
        showFragment(fragment)
    }

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate.
     */
    companion object {
        private const val STATE_TOOLBAR_TITLE = "STATE_TOOLBAR_TITLE"
        private const val STATE_BOTTOM_NAV_ACTION = "STATE_BOTTOM_NAV_ACTION"
        private const val STATE_HELPER = "STATE_HELPER"
    }
}
