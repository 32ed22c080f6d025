/*
 * Shows the quick-access security settings screen and keeps its switches in step with
 * PreferenceStore. bindSettings copies stored state into the views, detaching listeners while it
 * writes so those writes don't fire onCheckedChanged, and it runs again after biometric enrollment
 * and after passcode activity results. onCheckedChanged routes each switch: passcode toggles
 * launch PasscodeActivity, enabling biometrics goes through authenticateWithBiometrics, whose
 * callbacks save or revert the choice, and the unlock and fast-lock switches write preferences
 * directly. The passcodeSet field, refreshed by bindSettings, decides whether biometrics may be
 * turned on at all.
 */
package app.settings.ui

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.CompoundButton
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.lifecycle.lifecycleScope
import api.ApiService
import com.bravora.mfa.R
import com.soldenix.common.DialogHelper
import com.soldenix.common.localization.LocalizedStrings.string
import com.soldenix.common.ui.BaseFragment
import com.soldenix.common.ui.fingerprint.BiometricFailure
import com.soldenix.common.ui.fingerprint.BiometricsCallback
import com.soldenix.common.ui.fingerprint.BiometricsUtil
import com.soldenix.common.ui.lock.PasscodeActivity
import com.soldenix.common.ui.viewbinding.viewBinding
import core.SecureKeyStore
import core.SecureStorage
import databinding.FragmentQuickAccessBinding
import keystore.KeyStoreHelper
import kotlinx.coroutines.launch
import prefs2.PreferenceRemover
import prefs2.PreferenceStore
import shortcuts.FeatureToggles

class QuickAccessFragment : BaseFragment(R.layout.fragment_quick_access), CompoundButton.OnCheckedChangeListener,
    View.OnClickListener {
    /**
     * Cached from the stored passcode by bindSettings; onCheckedChanged reads it to refuse
     * enabling biometrics when no passcode exists.
     */
    private var passcodeSet = false
    private var biometricsAllowed = false

    private val binding by viewBinding(FragmentQuickAccessBinding::bind)

    private fun setUIStrings() {
        with(binding) {
            header1.binding.textHeader.text = getString(R.string.quick_access_header_authentication_methods).string()
            switchPasscode.text = getString(R.string.quick_access_passcode).string()
            textChangePasscode.text = getString(R.string.quick_access_change_passcode).string()
            switchUseBiometrics.text = getString(R.string.quick_access_biometrics).string()

            header2.binding.textHeader.text = getString(R.string.quick_access_header_force_authentication).string()
            switchFingerprintUnlock.text = getString(R.string.quick_access_settings_use_fingerprint_unlock).string()

            header3.binding.textHeader.text = getString(R.string.quick_access_header_app_shortcuts).string()
            switchAllowFastLock.text = getString(R.string.quick_access_allow_fast_lock).string()
        }
    }

    /**
     * Adds or removes the fast-lock launcher shortcut; does nothing when the fragment has no
     * context or the device is below API 25 (N_MR1), where launcher shortcuts aren't available.
     */
    private fun updateFastLockShortcut(enable: Boolean) {
        context?.let { ctx ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                if (enable) {
                    FeatureToggles.instance.addShortcut(ctx)
                } else {
                    FeatureToggles.instance.removeShortcut(ctx, "FAST_LOCK")
                }
            }
        }
    }

    /**
     * Called repeatedly (on creation, after enrollment, after passcode results), so every write to
     * a switch must happen while that switch's listener is detached, otherwise the write would
     * re-enter onCheckedChanged and could relaunch PasscodeActivity or restart biometric
     * authentication.
     */
    private fun bindSettings() = with(binding) {
        //Reset the listeners to avoid model to view sync messing up
        switchUseBiometrics.setOnCheckedChangeListener(null)
        textChangePasscode.setOnClickListener(null)
        switchFingerprintUnlock.setOnCheckedChangeListener(null)

        PreferenceStore.instance.run {
            // A null or blank stored passcode counts as not set.
            passcodeSet = !getPasscode().isNullOrBlank()

            switchUseBiometrics.isChecked = isUserFingerprint
            switchFingerprintUnlock.isChecked = isAuthenticationToUnlock()
            // The passcode and fast-lock listeners aren't cleared at the top, so they are detached
            // around their own writes; otherwise setting isChecked would launch PasscodeActivity
            // or toggle the shortcut.
            switchPasscode.setOnCheckedChangeListener(null)
            switchPasscode.isChecked = passcodeSet
            switchPasscode.setOnCheckedChangeListener(this@QuickAccessFragment)
            switchAllowFastLock.setOnCheckedChangeListener(null)
            switchAllowFastLock.isChecked = isFastLock
            switchAllowFastLock.setOnCheckedChangeListener(this@QuickAccessFragment)

            // The change-passcode link, the force-authentication header and the unlock switch
            // depend on a passcode, so all three hide together when none is stored.
            textChangePasscode.visibility = if (passcodeSet) View.VISIBLE else View.GONE
            header2.visibility = if (passcodeSet) View.VISIBLE else View.GONE
            switchFingerprintUnlock.visibility = if (passcodeSet) View.VISIBLE else View.GONE

            switchUseBiometrics.setOnCheckedChangeListener(this@QuickAccessFragment)
            textChangePasscode.setOnClickListener(this@QuickAccessFragment)
            switchFingerprintUnlock.setOnCheckedChangeListener(this@QuickAccessFragment)

            // Runs after listeners are reattached and reads the switch states just set; when the
            // server requires secure storage and both passcode and biometrics are on, both
            // switches are disabled so neither can be turned off, and a hint explains why. A null
            // userSettings counts as not required.
            lifecycleScope.launch {
                with(ApiService.instance.userSettings) {
                    val secureStorageRequired = this?.requireSecureStorage == true

                    if (secureStorageRequired && (switchPasscode.isChecked) && (switchUseBiometrics.isChecked)) {
                        switchPasscode.isEnabled = false
                        switchUseBiometrics.isEnabled = false
                        textViewDisabledBiometricsHint.visibility = View.VISIBLE
                        textViewDisabledBiometricsHint.text =
                            R.string.quick_access_biometrics_disabled_hint.string()
                    } else {
                        textViewDisabledBiometricsHint.visibility = View.GONE
                    }
                }
            }
        }
    }

    /**
     * Offers a jump to the system security settings so the user can enroll biometrics; skipped
     * when the fragment has no activity.
     */
    private fun showEnrollBiometricsSnackbar() {
        activity?.let { activity ->
            val message = getString(R.string.quick_access_snackbar_enroll_biometrics).string()
            val btn = getString(R.string.quick_access_snackbar_btn_add_biometrics).string()

            showCustomMessage(message, btn) {
                activity.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
            }
        }
    }

    private fun showPasscodeNotSetDialog() {
        DialogHelper.createDialog(
            context = requireContext(),
            title = R.string.quick_access_passcode_fingerprint_not_set_dialog_title.string(),
            message = R.string.quick_access_passcode_fingerprint_not_set_dialog_message.string(),
            positiveButtonText = R.string.quick_access_passcode_fingerprint_not_set_dialog_ok.string()
        ).show()
    }

    /**
     * Runs the biometric prompt before biometrics are enabled. Only onSuccess stores the switch
     * state; onFailure shows a message chosen by cause and then resets the switch to the stored
     * value, so a failed prompt leaves the setting unchanged.
     */
    private fun authenticateWithBiometrics() {
        BiometricsUtil.authenticateWithBiometricsUsingKeyAlias(requireActivity(), object : BiometricsCallback {
            override fun onFailure(failureType: BiometricFailure) {
                val isFingerprintDisabledBecauseOfMissingFeatureOrHardWareIssue =
                    failureType is BiometricFailure.Unavailable &&
                            (failureType.code == BiometricPrompt.ERROR_HW_UNAVAILABLE ||
                                    failureType.code == BiometricPrompt.ERROR_HW_NOT_PRESENT)

                val isFingerprintDisabledBecauseOfLockout =
                    failureType is BiometricFailure.Lockout &&
                            (failureType.code == BiometricPrompt.ERROR_LOCKOUT ||
                                    failureType.code == BiometricPrompt.ERROR_LOCKOUT_PERMANENT)

                // Hardware problems get a message, no enrolled biometrics gets the enrollment
                // snackbar and lockout gets a too-many-attempts dialog; any other failure shows
                // nothing but still reverts the switch below.
                when {
                    isFingerprintDisabledBecauseOfMissingFeatureOrHardWareIssue -> {
                        val message = R.string.quick_access_biometrics_hardware_unavailable.string()
                        DialogHelper.showMessage(this@QuickAccessFragment, false, message)
                    }

                    failureType is BiometricFailure.Unavailable && failureType.code == BiometricPrompt.ERROR_NO_BIOMETRICS -> {
                        showEnrollBiometricsSnackbar()
                    }

                    isFingerprintDisabledBecauseOfLockout -> {
                        DialogHelper.showDialog(
                            this@QuickAccessFragment,
                            R.string.biometrics_authentication_too_many_attempts.string(),
                            R.string.biometrics_authentication_too_many_attempts_button_text.string()
                        )
                    }
                    else -> Unit
                }

                // The listener is detached while reverting so unchecking doesn't run the disabling
                // branch of onCheckedChanged, which would delete the fingerprint key.
                binding.switchUseBiometrics.apply {
                    setOnCheckedChangeListener(null)
                    isChecked = PreferenceStore.instance.isUserFingerprint
                    setOnCheckedChangeListener(this@QuickAccessFragment)
                }
            }

            override fun onSuccess() {
                PreferenceStore.instance.setUserFingerprint(binding.switchUseBiometrics.isChecked)
            }

            override fun onUnsafeDevice() {
                // Here the listener stays attached, so unchecking runs the disabling branch of
                // onCheckedChanged, which also stores false and deletes the fingerprint key.
                binding.switchUseBiometrics.isChecked = false

                DialogHelper.createDialog(
                    context = requireContext(),
                    message = R.string.quick_access_biometrics_unsafe_dialog_message.string(),
                    positiveButtonText = R.string.quick_access_biometrics_unsafe_dialog_ok.string()
                ).show()
            }

            // Enables secure storage with biometrics and the keystore's key; showMessage calls
            // with true before and false in the completion callback surround the asynchronous
            // enable, and bindSettings then refreshes the screen.
            override fun onEnrolled() {
                biometricsAllowed = true

                DialogHelper.showMessage(this@QuickAccessFragment, true)
                SecureStorage.instance.enable(
                    useBiometrics = true,
                    key = SecureKeyStore.instance.key
                ) {
                    DialogHelper.showMessage(this@QuickAccessFragment, false)
                    bindSettings()
                }
            }
        })
    }

    /**
     * On devices whose biometric hardware is missing or unavailable, the stored fingerprint
     * preferences are removed and both biometric switches hidden before bindSettings reads the
     * preferences.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setUIStrings()

        val canUseFingerprintAuthentication = BiometricsUtil.canAuthenticateWithBiometrics(requireActivity())

        if (canUseFingerprintAuthentication == BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE ||
            canUseFingerprintAuthentication == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE
        ) {
            PreferenceRemover.instance.remove("PREF_USER_FINGERPRINT")
            PreferenceRemover.instance.remove("PREF_FINGERPRINT_COUNT")
            binding.switchUseBiometrics.visibility = View.GONE
            binding.switchFingerprintUnlock.visibility = View.GONE
        }

        bindSettings()
    }

    /**
     * Both handled codes rebind because the passcode may have been added or removed; a successful
     * set (8193) also turns on authentication-to-unlock, which bindSettings then shows checked.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // passcode set
            8193 -> {
                if (resultCode == Activity.RESULT_OK) {
                    PreferenceStore.instance.setAuthenticationToUnlock(true)
                }

                bindSettings()
            }
            // passcode removed
            8194 -> bindSettings()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        when (buttonView?.id) {
            // Checking launches PasscodeActivity to create a passcode (request 8193); unchecking
            // launches it to remove one (8194). The switch keeps the user's position until the
            // result rebinds it from stored state.
            R.id.switchPasscode -> if (isChecked) {
                val activityIntent = Intent(activity, PasscodeActivity::class.java)
                activityIntent.putExtra("ARG_SHOW_ENABLE_FINGERPRINT_DIALOG", false)
                activityIntent.putExtra("ARG_SHOW_SKIP_BTN", false)
                activity?.startActivityForResult(activityIntent, 8193)
            } else {
                val activityIntent = Intent(activity, PasscodeActivity::class.java)
                activityIntent.putExtra("ARG_REMOVE_PASSCODE", true)
                activity?.startActivityForResult(activityIntent, 8194)
            }
            R.id.switchUseBiometrics -> {
                // Without a stored passcode biometrics can't be enabled, so the switch is forced
                // back off.
                if (!passcodeSet) {
                    // Unchecking below calls back here; the dialog shows once, for the check.
                    if (isChecked) showPasscodeNotSetDialog()
                    binding.switchUseBiometrics.isChecked = false
                    return
                }

                if (!isChecked) {
                    PreferenceStore.instance.setUserFingerprint(false) //if disabling, just set the prefs value to false
                    KeyStoreHelper.deleteKey("FINGERPRINT_KEY") //And delete the key
                } else {
                    authenticateWithBiometrics()
                }
            }
            // Written straight to preferences; the switch is only visible when a passcode exists.
            R.id.switchFingerprintUnlock -> PreferenceStore.instance.setAuthenticationToUnlock(isChecked)
            R.id.switchAllowFastLock -> {
                // The preference is saved before the shortcut update, so the stored value changes
                // even where that update does nothing.
                PreferenceStore.instance.setFastLock(isChecked)
                updateFastLockShortcut(isChecked)
            }
        }
    }

    companion object {
        private val TAG = QuickAccessFragment::class.java.name

        fun newInstance(): QuickAccessFragment {
            return QuickAccessFragment()
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.textChangePasscode -> {
                // Opens PasscodeActivity in change mode under request code 8195.
                val activityIntent = Intent(activity, PasscodeActivity::class.java)
                activityIntent.putExtra("ARG_CHANGE_PASSCODE", true)
                activity?.startActivityForResult(activityIntent, 8195)
            }
        }
    }
}
