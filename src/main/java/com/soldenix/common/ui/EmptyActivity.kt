/*
 * Hosts exactly one fragment, picked by a FragmentType extra in the launching intent, inside a
 * shared toolbar-and-container layout. onCreate reads the extras, and initFragment turns the type
 * into a fragment and a localized title. The theme is then applied, the layout is inflated, and
 * the toolbar is configured. On a fresh start the new fragment is committed. After recreation the
 * instance the fragment manager saved in onSaveInstanceState is used instead, so the fragment
 * field always points at the fragment actually on screen. Activity results are forwarded to that
 * fragment.
 */
package com.soldenix.common.ui

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import app.accountsetting.AccountSettingFragment
import app.ble.BleFragment
import app.devices.DevicesFragment
import app.helpdesk.HelpDeskFragment
import app.hid.HidAuditFragment
import app.hid.HidFragment
import app.hid.HidRegisterFragment
import app.language.LanguageFragment
import app.settings.ui.MiranaFragment
import app.settings.ui.QuickAccessFragment
import app.totp.TotpFragment
import app.vault.VaultFragment
import app.applications.ApplicationsFragment
import com.bravora.android.sdk.api.models.response.ApplicationResponse
import com.bravora.mfa.R
import databinding.ActivityEmptyBinding
import com.soldenix.common.localization.LocalizedStrings
import com.soldenix.common.ui.fido.FidoHomeFragment
import com.soldenix.common.ui.settings.SettingsFragment
import com.soldenix.common.ui.transaction.ApplicationDetailFragment
import com.soldenix.common.ui.transaction.TransactionDetailFragment
import integrity.FragmentType

class EmptyActivity : BaseActivity() {

    /**
     * Must be present in the extras under PARAM_FRAGMENT as a FragmentType, because initFragment
     * reads it unconditionally.
     */
    private lateinit var fragmentType: FragmentType
    /**
     * Shape depends on the type: a Pair of two nullable strings for transaction detail, or an
     * ApplicationResponse for application detail.
     */
    private var dataObject: Any? = null
    /**
     * Becomes the arguments of the TOTP, quick access, Mirana, account setting and help desk
     * fragments. For those types it may be null, in which case they get no arguments.
     */
    private var bundle: Bundle? = null
    private var themeId: Int = 0
    private lateinit var title: String
    private var showToolbar: Boolean = false
    private var showBackButton: Boolean = false
    private val binding by lazy { bindingCreate<ActivityEmptyBinding>() }

    override var showFlavorTag: Boolean = true

    /**
     * Always the fragment shown in fragmentContainer, because onCreate replaces it with the
     * restored instance after recreation. onActivityResult and onSaveInstanceState rely on this.
     */
    private lateinit var fragment: Fragment

    companion object {
        const val STATE_FRAGMENT = "STATE_FRAGMENT"
        const val STATE_TITLE = "STATE_TITLE"
        const val STATE_SHOW_TOOLBAR = "STATE_SHOW_TOOLBAR"
        const val STATE_SHOW_BACK_BUTTON = "STATE_SHOW_BACK_BUTTON"
        const val PARAM_FRAGMENT = "param_fragment"
        const val PARAM_DATA_OBJECT = "param_data_object"
        const val PARAM_BUNDLE = "param_bundle"
        const val PARAM_TOOLBAR = "param_toolbar"
        const val SHOW_BACK_BUTTON = "show_back_button"
        const val PARAM_THEME_ID = "param_theme_id"
    }

    /**
     * Results are forwarded only to the hosted fragment, so a fragment that started another
     * activity receives its result even though the request went through this activity.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        fragment.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        intent.extras?.let {
            fragmentType = it.get(PARAM_FRAGMENT) as FragmentType
            dataObject = it.get(PARAM_DATA_OBJECT)
            bundle = it.getBundle(PARAM_BUNDLE)
            showToolbar = it.getBoolean(PARAM_TOOLBAR, false)
            showBackButton = it.getBoolean(SHOW_BACK_BUTTON, false)
            // LightTheme is the fallback when the extras exist but give no theme.
            themeId = it.getInt(PARAM_THEME_ID, R.style.LightTheme)
        }

        // Restored toolbar flags override the ones just read from the intent. initFragment runs
        // afterwards, so for every type it handles, the restored title is replaced by a freshly
        // localized one.
        savedInstanceState?.let {
            title = it.getString(STATE_TITLE, "")
            showToolbar = it.getBoolean(STATE_SHOW_TOOLBAR)
            showBackButton = it.getBoolean(STATE_SHOW_BACK_BUTTON)
        }
        initFragment()
        // The theme is set before super.onCreate and setContentView so that it applies when the
        // layout is inflated.
        setTheme(themeId)
        super.onCreate(savedInstanceState)

        setContentView(binding.root)

        // The toolbar and container views are handed to the base class first; setupToolbar then
        // applies the back button, title and visibility to them.
        initViews(binding.includedToolbar, binding.fragmentContainer)
        super.setupToolbar(showBackButton, title, showToolbar)

        // After recreation the fragment the framework restored is kept, with its state.
        savedInstanceState?.let { fragment = supportFragmentManager.getFragment(it, STATE_FRAGMENT)!! }
            ?: showFragment(fragment)
    }

    /**
     * Sets both title and fragment from fragmentType, reading dataObject or bundle where a screen
     * needs input.
     */
    private fun initFragment() {
        when (fragmentType) {
            FragmentType.FRAG_TRANSACTION_DETAIL -> {
                title = LocalizedStrings.string(getString(R.string.mfa_transaction_screen_title))
                (dataObject as? Pair<*, *> ?: Pair("", ""))
                    .let {
                        fragment =
                            TransactionDetailFragment.newInstance(
                                it.first as String? ?: "",
                                it.second as String? ?: ""
                            )
                    }
            }
            FragmentType.FRAG_APPLICATIONS -> {
                title = LocalizedStrings.string(getString(R.string.applications_screen_title))
                fragment = ApplicationsFragment.newInstance()
            }
            FragmentType.FRAG_VAULT -> {
                title = LocalizedStrings.string(getString(R.string.vault_screen_title))
                fragment = VaultFragment.newInstance()
            }
            FragmentType.FRAG_APPLICATION_DETAIL -> {
                title = LocalizedStrings.string(getString(R.string.dashboard_screen_title))
                (dataObject as ApplicationResponse).let {
                    fragment =
                        ApplicationDetailFragment.newInstance(
                            applicationId = it.id.toString(),
                            isSearch = false
                        )
                }
            }
            FragmentType.FRAG_TOTP -> {
                title = LocalizedStrings.string(getString(R.string.totp_screen_title))
                fragment =
                    TotpFragment.newInstance().apply { this.arguments = bundle }
            }
            FragmentType.FRAG_SETTINGS -> {
                title = LocalizedStrings.string(getString(R.string.settings_screen_title))
                fragment = SettingsFragment.newInstance()
            }
            FragmentType.FRAG_HID -> {
                title = LocalizedStrings.string(getString(R.string.hid_screen_title))
                fragment = HidFragment.newInstance()
            }
            FragmentType.FRAG_HID_REGISTER -> {
                title = LocalizedStrings.string(getString(R.string.hid_screen_title_register))
                fragment = HidRegisterFragment.newInstance()
            }
            FragmentType.FRAG_HID_AUDIT -> {
                title = LocalizedStrings.string(getString(R.string.hid_screen_title_audit))
                fragment = HidAuditFragment.newInstance()
            }
            FragmentType.FRAG_BLE -> {
                title = LocalizedStrings.string(getString(R.string.ble_screen_title))
                fragment = BleFragment.newInstance()
            }
            FragmentType.FRAG_FIDO -> {
                title = LocalizedStrings.string(getString(R.string.fido_screen_title))
                fragment = FidoHomeFragment.newInstance()
            }
            FragmentType.FRAG_CUSTOM_FEATURE_1 -> TODO()
            FragmentType.FRAG_CUSTOM_FEATURE_2 -> TODO()
            FragmentType.FRAG_CUSTOM_FEATURE_3 -> TODO()
            FragmentType.FRAG_LANGUAGE -> {
                title = LocalizedStrings.string(getString(R.string.language_screen_title))
                fragment = LanguageFragment.newInstance()
            }
            FragmentType.FRAG_QUICK_ACCESS -> {
                title = LocalizedStrings.string(getString(R.string.quick_access_screen_title))
                fragment = QuickAccessFragment.newInstance().apply { this.arguments = bundle }
            }
            FragmentType.FRAG_MIRANA -> {
                title = LocalizedStrings.string(getString(R.string.mirana_screen_title))
                fragment = MiranaFragment.newInstance().apply { this.arguments = bundle }
            }
            FragmentType.FRAG_DEVICES -> {
                title = LocalizedStrings.string(getString(R.string.devices_screen_title))
                fragment = DevicesFragment.newInstance()
            }
            FragmentType.FRAG_ACCOUNT_SETTING -> {
                // These two titles are localized from the resource id directly, not from a
                // resolved string as the other branches do.
                title = LocalizedStrings.string(R.string.account_screen_title)
                fragment = AccountSettingFragment.newInstance().apply { this.arguments = bundle }
            }
            FragmentType.FRAG_HELP_DESK -> {
                title = LocalizedStrings.string(R.string.helpdesk_screen_title)
                fragment = HelpDeskFragment.newInstance().apply { this.arguments = bundle }
            }
            else -> {}
        }
    }

    /**
     * replace removes whatever is already in fragmentContainer before adding the new fragment.
     */
    private fun showFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, fragment)
            .commit()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Stores a reference the fragment manager can resolve after recreation. This requires the
        // fragment to be added to supportFragmentManager, which showFragment or the restore path
        // ensures.
        supportFragmentManager.putFragment(outState, STATE_FRAGMENT, fragment)
        outState.putString(STATE_TITLE, title)
        // The toolbar flags are saved because onCreate prefers these values over the intent extras
        // when restoring.
        outState.putBoolean(STATE_SHOW_TOOLBAR, showToolbar)
        outState.putBoolean(STATE_SHOW_BACK_BUTTON, showBackButton)
        super.onSaveInstanceState(outState)
    }

}
