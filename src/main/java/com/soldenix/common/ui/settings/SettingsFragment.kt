/*
 * A settings screen that shows switches and rows backed by PreferenceStore, sends taps to other
 * screens, and runs the device-deletion flow. onViewCreated builds the toolbar and texts, fills
 * the switches, and only then attaches listeners. It also starts a coroutine that refreshes the
 * profile block each time the view reaches STARTED. onResume refreshes the quick-access label and
 * the visibility of the security rows. Adding an account goes through a mode chooser or straight
 * to QR, and the QR route depends on which activity hosts the fragment.
 */
package com.soldenix.common.ui.settings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.CompoundButton
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.bravora.android.sdk.api.account.ItsMeAccount
import com.bravora.mfa.R
import com.soldenix.basic.BasicModeActivity
import com.soldenix.basic.dashboard.ui.BasicDashboardDirections
import com.soldenix.common.DialogHelper
import com.soldenix.common.ModeUtils
import com.soldenix.common.QuickAccessSupport
import com.soldenix.common.localization.LocalizedStrings
import com.soldenix.common.ui.BaseFragment
import com.soldenix.common.ui.EmptyActivity
import com.soldenix.common.ui.MainActivity
import com.soldenix.common.ui.about.AboutActivity
import com.soldenix.common.ui.help.HelpJpmcActivity
import com.soldenix.common.ui.help.HelpWebViewActivity
import com.soldenix.common.ui.policies.PoliciesActivity
import com.soldenix.common.ui.viewbinding.viewBinding
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import adapter.SettingsAdapter
import callbacks.DialogClickListener
import api.ApiService
import integrity.FragmentType
import databinding.FragmentSettingsBinding
import logging.Logger
import prefs2.PreferenceStore
import analytics.Analytics
import navargs.SettingsFragmentArgs
import util.ActivityUtils
import util.NavigationUtils
import reset.DeviceReset
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * One instance serves as the listener for every switch and clickable row, and tells them apart by
 * view id in onCheckedChanged and onClick.
 */
internal class SettingsFragment :
    BaseFragment(R.layout.fragment_settings),
    CompoundButton.OnCheckedChangeListener,
    View.OnClickListener {

    companion object {
        private val TAG = SettingsFragment::class.java.name

        /** Delete device once the user has confirmed it, for [fragment]'s screen (the account settings reuse it). */
        internal fun deleteDevice(fragment: Fragment) = with(fragment) {
            // Reads the global user settings. When they require secure storage, only an
            // informational dialog appears and no reset takes place.
            val settings = ApiService.userSettings

            // A null settings object falls through to the reset branch. There the re-read value
            // makes the second reset argument true, because null != true.
            if (settings != null && settings.requireSecureStorage) {
                DialogHelper.createDialog(
                    context = requireContext(),
                    message = LocalizedStrings.string(
                        R.string.settings_bottom_sheet_delete_device_when_no_account_not_secure_title
                    ),
                    positiveButtonText = LocalizedStrings.string(
                        R.string.settings_bottom_sheet_delete_device_when_no_account_not_secure_btn_ok
                    ),
                    listener = object : DialogClickListener {
                        // Neither dialog button runs any action in this branch.
                        override fun clickCancel() {}

                        override fun clickOk() {}
                    },
                )
                    .show()
            } else {
                // The settings are read again right before the reset.
                DeviceReset.reset(
                    requireContext(),
                    ApiService.userSettings?.requireSecureStorage != true,
                    true
                ) {
                    // After the reset calls back, the host activity is restarted only if the
                    // fragment still has one; a detached fragment skips the restart.
                    activity?.let { ActivityUtils.restartActivity(it) }
                }
            }
        }

        /**
         * An instance made here has no arguments bundle, so reading args later throws;
         * updateProfileVisibility catches that and hides the profile block.
         */
        fun newInstance(): SettingsFragment = SettingsFragment()
    }

    /**
     * Bound to the fragment's view, so it is usable only between view creation and view
     * destruction.
     */
    private val binding: FragmentSettingsBinding by viewBinding(FragmentSettingsBinding::bind)
    /**
     * Parsed lazily from the arguments bundle on first access, and throws when that bundle is
     * null.
     */
    private val args: SettingsFragmentArgs by navArgs()
    /**
     * Stays false until updateProfileVisibility copies it from args. setupToolbar falls back to it
     * only when arguments is null, and at that point it still holds its initial false.
     */
    private var isBasicModeActive: Boolean = false
    /**
     * Lazy, so one adapter lives for the fragment's lifetime; tapping an account row opens that
     * account's settings screen.
     */
    private val adapter: SettingsAdapter by lazy { SettingsAdapter { account -> openAccountSettings(account) } }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupToolbar()
        setUIStrings()

        binding.recyclerSettings.adapter = adapter
        binding.btnAddAccount.setOnClickListener { onAddAccountClicked() }

        // Saved values are set before the listeners below are attached, so restoring them doesn't
        // log analytics events or restart the activity through the lite switch.
        binding.switchInAppSound.isChecked = PreferenceStore.isInAppSound
        binding.switchInAppVibrate.isChecked = PreferenceStore.isInAppVibrate
        binding.switchItsMeLite.isChecked = PreferenceStore.isItsMeLite

        binding.rowProfile.setOnClickListener(this)
        binding.switchInAppSound.setOnCheckedChangeListener(this)
        binding.switchInAppVibrate.setOnCheckedChangeListener(this)
        binding.switchItsMeLite.setOnCheckedChangeListener(this)
        binding.rowLanguage.setOnClickListener(this)
        binding.rowQuickAccess.setOnClickListener(this)
        binding.textPolicies.setOnClickListener(this)
        binding.textAbout.setOnClickListener(this)
        binding.textHelp.setOnClickListener(this)
        binding.btnDeleteDevice.setOnClickListener(this)

        observeLifecycleState()
    }

    private fun observeLifecycleState() {
        // Runs in the fragment's lifecycleScope. repeatOnLifecycle on the view's lifecycle re-runs
        // the refresh each time the view returns to STARTED and cancels it when the view stops.
        lifecycleScope.launch {
            if (!lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                return@launch
            }

            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                updateProfileVisibility()
            }
        }
    }

    /**
     * Reading args throws when the fragment was created without navigation arguments. The catch
     * logs that case and hides the profile block.
     */
    private fun updateProfileVisibility() {
        try {
            isBasicModeActive = args.isBasicModeActive
            // A missing account, missing settings or null flag counts as false, so the profile
            // block shows; it hides only when the flag is true.
            binding.clProfile.visibility = if (ApiService.currentAccount()?.userSettings()?.disableShieldAndProfile ?: false){
                GONE
            } else {
                VISIBLE
            }
        } catch (e: Exception) {
            Logger.e("isBasicModeActive not set because was open without the NavController")
            binding.clProfile.visibility = GONE
        }
    }

    private fun setupToolbar() {
        // A present bundle without the key yields false. Only a null bundle reaches the field
        // fallback.
        if (arguments?.getBoolean("isBasicModeActive") ?: isBasicModeActive) {
            binding.toolbarContainer.toolbar.apply {
                navigationIcon = ContextCompat.getDrawable(requireContext(), R.drawable.abc_ic_ab_back_material)
                setNavigationOnClickListener {
                    // Pops the navigation stack, and finishes the host activity when there is
                    // nothing to pop.
                    if (!findNavController().navigateUp()) requireActivity().finish()
                }
            }
            binding.toolbarContainer.title.text = LocalizedStrings.string(R.string.settings_screen_title)
        } else {
            // Outside basic mode the whole toolbar container is hidden.
            binding.toolbarContainer.root.visibility = GONE
        }
    }

    private fun onAddAccountClicked() {
        // With the chooser enabled, the user picks QR or URL in a bottom sheet; otherwise the QR
        // route opens directly.
        if (ModeUtils.isModeChooserEnabled()) {
            showModeChooser()
        } else {
            openQrCodeScreen()
        }
    }

    private fun openQrCodeScreen() {
        // Each host type takes its own route to QR scanning. A host that is none of the three
        // listed types gets no action.
        when (val parentActivity = requireActivity()) {
            is MainActivity -> {
                with(parentActivity) {
                    // Select the QR code tab only if the bottom navigation offers it.
                    binding.bottomNavLayout.bottomNavigationView.findViewById<BottomNavigationItemView>(R.id.action_qrcode)?.let {
                        binding.bottomNavLayout.bottomNavigationView.selectedItemId = R.id.action_qrcode
                    }
                }
            }

            is EmptyActivity -> {
                // Returns the QR request to the launching screen through the activity result, then
                // closes this host.
                parentActivity.setResult(
                    Activity.RESULT_OK, Intent().apply { putExtra("RESULT_SHOW_QRCODE_SCREEN", true) }
                )
                parentActivity.finish()
            }

            is BasicModeActivity -> {
                // Navigates within the basic-mode graph, tagging the scan with a request key and
                // the light theme.
                NavigationUtils.navigate(
                    findNavController(),
                    BasicDashboardDirections.actionToQrCodeScan(
                        requestKey = "REQ_BASIC_QRCODE_SCAN",
                        useLightTheme = true
                    )
                )
            }
        }
    }

    private fun showModeChooser() {
        // The sheet is added to the child fragment manager, so it belongs to this fragment. The QR
        // choice reuses openQrCodeScreen, while the URL choice is handled only for the main and
        // basic-mode hosts.
        childFragmentManager.beginTransaction().add(
            PairBottomSheetDialogFragment.newInstance(object : PairBottomSheetDialogFragment.Listener {
                override fun onQrSelected() {
                    openQrCodeScreen()
                }

                override fun onUrlSelected() {
                    requireActivity().let { parentActivity ->
                        if (parentActivity is MainActivity) {
                            parentActivity.showPairUrl()
                        } else if (parentActivity is BasicModeActivity) {
                            NavigationUtils.navigateWithArgs(findNavController(), R.id.url_pair)
                        }
                    }
                }
            }),
            sheetTag()
        ).commit()
    }

    /**
     * The account may be null and is passed on as is. The bundle is nested under "param_bundle" so
     * EmptyActivity can hand it to the account-settings fragment it hosts.
     */
    private fun openAccountSettings(itsMeAccount: ItsMeAccount?) {
        val bundle = Bundle().apply {
            putParcelable("ARG_MENU_ITEM_ACCOUNT", itsMeAccount)
        }

        val intent = Intent(activity, EmptyActivity::class.java)
        intent.putExtra("param_fragment", FragmentType.FRAG_ACCOUNT_SETTING)
        intent.putExtra("show_back_button", true)
        intent.putExtra("param_toolbar", true)
        intent.putExtra("param_bundle", bundle)
        startActivity(intent)
    }

    /**
     * Same EmptyActivity pattern as openAccountSettings, without a bundle, hosting the language
     * fragment with a back button and toolbar.
     */
    private fun openLanguageSettings() {
        val intent = Intent(activity, EmptyActivity::class.java)
        intent.putExtra("param_fragment", FragmentType.FRAG_LANGUAGE)
        intent.putExtra("show_back_button", true)
        intent.putExtra("param_toolbar", true)
        startActivity(intent)
    }

    private fun openProfile() {
        NavigationUtils.navigate(findNavController(), SettingsFragmentDirections.actionSettingsToProfile())
    }

    private fun setUIStrings() {
        // Matches each language's locale country, lower-cased, against the stored id. For example,
        // country "BE" becomes "be" and matches an id of "be". When nothing matches, the first
        // language is used, and first() throws if the list is empty.
        val language = LocalizedStrings.languages.firstOrNull {
            it.locale.country.lowercase(Locale.ROOT) == PreferenceStore.getLanguageId()
        } ?: LocalizedStrings.languages.first()

        binding.rowProfile.binding.title.text = LocalizedStrings.string(R.string.dashboard_item_profile)

        binding.switchInAppSound.text = LocalizedStrings.string(R.string.settings_in_app_sound)
        binding.switchInAppVibrate.text = LocalizedStrings.string(R.string.settings_in_app_vibrate)
        binding.switchItsMeLite.text = LocalizedStrings.string(R.string.settings_its_me_lite)

        binding.rowLanguage.binding.title.text = LocalizedStrings.string(R.string.settings_language)
        binding.rowLanguage.binding.value.text = language.name

        binding.rowQuickAccess.binding.title.text = LocalizedStrings.string(R.string.settings_quick_access)
        binding.textPolicies.text = LocalizedStrings.string(R.string.settings_policies)
        binding.textAbout.text = LocalizedStrings.string(R.string.settings_about_acceptto)
        binding.textHelp.text = LocalizedStrings.string(R.string.settings_help)
        // Lite visibility is read once per view creation, unlike the security rows, which are
        // re-evaluated on every resume.
        binding.switchItsMeLite.visibility = if (PreferenceStore.currentState.isItsMeLiteVisible) VISIBLE else GONE
        binding.btnDeleteDevice.text = LocalizedStrings.string(R.string.settings_delete_device)
        binding.headerGeneral.binding.title.text = LocalizedStrings.string(R.string.settings_header_general)
        binding.headerAccount.binding.title.text = LocalizedStrings.string(R.string.settings_header_account)
        binding.headerSecurity.binding.title.text = LocalizedStrings.string(R.string.settings_header_security)
        binding.headerPreferences.binding.title.text = LocalizedStrings.string(R.string.settings_header_preferences)
        binding.btnAddAccount.text = LocalizedStrings.string(R.string.settings_btn_add_account)
    }

    /**
     * The dialog can't be dismissed by tapping outside it, and uses red for its warning text.
     * Confirming calls the shared deleteDevice, which may show a second dialog instead of
     * resetting.
     */
    private fun showDeleteDeviceDialog() {
        val context = requireContext()
        val title = LocalizedStrings.string(R.string.settings_bottom_sheet_delete_device_title)
        val message = LocalizedStrings.string(R.string.settings_bottom_sheet_delete_device_message)
        val positiveText = LocalizedStrings.string(R.string.settings_bottom_sheet_delete_device_btn_reset)
        val negativeText = LocalizedStrings.string(R.string.settings_bottom_sheet_delete_device_btn_cancel)
        val warningTextColor = ContextCompat.getColor(requireContext(), R.color.color_red)
        val listener = object : DialogClickListener {
            override fun clickCancel() {}

            override fun clickOk() {
                deleteDevice(this@SettingsFragment)
            }
        }

        DialogHelper.createDialog(
            context, title, message, positiveText, negativeText,
            cancelable = false, listener = listener, warningTextColor = warningTextColor
        ).show()
    }

    /**
     * The security header appears when at least one of its two rows does. For example, if quick
     * access is unsupported but policies are visible, the header shows; with both rows hidden, it
     * hides.
     */
    private fun updateRowVisibility() {
        binding.rowQuickAccess.visibility =
            if (QuickAccessSupport.isSupported() && PreferenceStore.currentState.isQuickAccessVisible) VISIBLE else GONE

        binding.textPolicies.visibility = if (PreferenceStore.currentState.isPoliciesVisible) VISIBLE else GONE

        binding.headerSecurity.visibility =
            if (binding.rowQuickAccess.visibility == VISIBLE || binding.textPolicies.visibility == VISIBLE) VISIBLE else GONE
    }

    /**
     * The sound and vibrate switches log an analytics event and then save the value.
     */
    override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
        when (compoundButton.id) {
            R.id.switchInAppSound -> {
                Bundle().apply {
                    putString("SETTINGS_TYPE", "IN_APP_SOUND")
                    putString("DESCRIPTION", isChecked.toString())
                }.also {
                    Analytics.logEvent("SETTINGS", it)
                }
                PreferenceStore.setInAppSound(isChecked)
            }

            R.id.switchInAppVibrate -> {
                Bundle().apply {
                    putString("SETTINGS_TYPE", "IN_APP_VIBRATE")
                    putString("DESCRIPTION", isChecked.toString())
                }.also {
                    Analytics.logEvent("SETTINGS", it)
                }
                PreferenceStore.setInAppVibrate(isChecked)
            }

            R.id.switchItsMeLite -> {
                // Saved before the restart so the recreated activity reads the new lite value;
                // this switch logs no analytics.
                PreferenceStore.setItsMeLite(isChecked)

                activity?.also {
                    ActivityUtils.restartActivity(it)
                }
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.rowProfile -> openProfile()
            R.id.row_language -> openLanguageSettings()
            // Quick access opens only while the fragment is attached to an activity.
            R.id.rowQuickAccess -> activity?.also { ActivityUtils.openQuickAccess(it) }
            R.id.btnDeleteDevice -> showDeleteDeviceDialog()
            R.id.textPolicies -> startActivity(Intent(activity, PoliciesActivity::class.java))
            R.id.textAbout -> startActivity(Intent(activity, AboutActivity::class.java))
            R.id.textHelp -> {
                // The JPMC variant gets its own help activity; every other mode uses the web-view
                // help.
                val cls = if (ModeUtils.isJpmc()) HelpJpmcActivity::class.java else HelpWebViewActivity::class.java
                startActivity(Intent(activity, cls))
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // A null or blank passcode shows the "off" label. Running this on every resume keeps the
        // label current after the user returns from the quick-access setup.
        binding.rowQuickAccess.binding.value.text =
            if (PreferenceStore.getPasscode().isNullOrBlank()) LocalizedStrings.string(R.string.settings_quick_access_off) else LocalizedStrings.string(
                R.string.settings_quick_access_on
            )
        updateRowVisibility()
    }
}
