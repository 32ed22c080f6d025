/*
 * Hosts one passcode screen chosen from the launch extras and reports the outcome back to the
 * caller. onCreate reads the extras into flags and lets fast lock force an unlock without the
 * biometrics prompt. It then shows a PasscodeFragment for CREATE when no passcode is stored, or
 * for REMOVE, UNLOCK or CHANGE otherwise. The fragment answers through the PasscodeCallback
 * methods, which set a result and finish. In fast lock mode the account lock preference is set on
 * entry and cleared in onFlowFinished, which then opens MainActivity instead of returning a
 * result.
 */
package com.soldenix.common.ui.lock

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.bravora.android.sdk.api.models.response.auditLog.AuditLogResponse
import com.bravora.mfa.R
import com.soldenix.basic.dashboard.viewmodel.BasicDashboardIntent
import com.soldenix.common.localization.LocalizedStrings
import com.soldenix.common.ui.BaseActivity
import com.soldenix.common.ui.MainActivity
import com.soldenix.common.ui.lock.PasscodeFragment.PasscodeType
import com.google.android.material.appbar.MaterialToolbar
import databinding.ActivityPasscodeBinding
import callback.PasscodeCallback
import prefs2.PreferenceStore
import shortcuts.FeatureToggles

class PasscodeActivity : BaseActivity(), PasscodeCallback {
    companion object {
        private val className = PasscodeActivity::class.java.name
    }

    override var showFlavorTag: Boolean = true

    private val binding: ActivityPasscodeBinding by lazy {
        ActivityPasscodeBinding.inflate(layoutInflater)
    }

    // passcode type
    private var unlockPasscode = false
    private var changePasscode = false
    private var removePasscode = false
    private var fastLock = false

    private var hideToolbar = false

    /**
     * Filled with getInt, which yields 0 when PASSCODE_LENGTH is absent; showPasscodeFragment
     * turns 0 or a negative value into null.
     */
    private var passcodeLength: Int? = null

    private var showBiometricsPrompt = true

    private var showEnableFingerprintDialog = false

    private var showSkipButton = false

    private var disableOnBackPressed = false

    /**
     * Both the MFA response and the basic MFA intent must be present in the launch extras; if
     * either is missing, return@also leaves the result intent empty, so the caller never gets just
     * one of them.
     */
    private fun buildResultIntent(): Intent {
        return Intent().also { resultIntent ->
            intent.extras?.let { extras ->
                val mfaResponse = extras.getParcelable<AuditLogResponse>("ARG_AUDIT_LOG_MFA_RESPONSE") ?: return@also
                val basicMfa = extras.getParcelable<BasicDashboardIntent.Mfa>("ARG_BASIC_MFA_INTENT") ?: return@also

                resultIntent.putExtra("ARG_AUDIT_LOG_MFA_RESPONSE", mfaResponse)
                resultIntent.putExtra("ARG_BASIC_MFA_INTENT", basicMfa)
            }
        }
    }

    private fun showFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment).commit()
    }

    private fun navigateToMain() {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        finish()
    }

    /**
     * Example: a launch without PASSCODE_LENGTH stores 0, and takeIf makes it null, so the
     * fragment gets no length; the three flags are read at call time, after any fast lock
     * overrides.
     */
    private fun showPasscodeFragment(passcodeType: PasscodeType, passcodeLength: Int?) {
        showFragment(
            PasscodeFragment.newInstance(
                passcodeType,
                passcodeLength?.takeIf { it > 0 },
                showBiometricsPrompt,
                showEnableFingerprintDialog,
                showSkipButton,
            ),
        )
    }

    override fun onUnlockSuccess() {
        setResult(Activity.RESULT_OK, buildResultIntent())
        finish()
    }

    override fun onPasscodeCancelled() {
        setResult(Activity.RESULT_CANCELED, Intent())
        finish()
    }

    override fun onPasscodeConfirmed() {
        setResult(Activity.RESULT_OK, buildResultIntent())
        finish()
    }

    /**
     * When the launch disabled back, the press is ignored entirely, so the screen closes only
     * through the callbacks or the toolbar navigation.
     */
    override fun onBackPressed() {
        if (disableOnBackPressed) return
        setResult(Activity.RESULT_CANCELED, Intent())
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        initViews(binding.toolbar, binding.mfaCoordinator)

        // extract arguments
        intent.extras?.let { args ->
            fastLock = args.getBoolean("ARG_FAST_LOCK", false)
            hideToolbar = args.getBoolean("ARG_HIDE_TOOLBAR", false)
            removePasscode = args.getBoolean("ARG_REMOVE_PASSCODE", false)
            unlockPasscode = args.getBoolean("ARG_UNLOCK_PASSCODE", false)
            changePasscode = args.getBoolean("ARG_CHANGE_PASSCODE", false)
            passcodeLength = args.getInt("PASSCODE_LENGTH")
            showBiometricsPrompt = args.getBoolean("ARG_SHOW_BIOMETRICS_PROMPT", true)
            showEnableFingerprintDialog = args.getBoolean("ARG_SHOW_ENABLE_FINGERPRINT_DIALOG", false)
            showSkipButton = args.getBoolean("ARG_SHOW_SKIP_BTN", false)
            disableOnBackPressed = args.getBoolean("ARG_DISABLE_ON_BACK_PRESSED", false)
        }

        // Runs after the extras are read, so fast lock overrides whatever ARG_UNLOCK_PASSCODE and
        // ARG_SHOW_BIOMETRICS_PROMPT said.
        if (fastLock) {
            PreferenceStore.instance.setLockAccount(true)

            // The feature toggle is enabled only on API 25 (N_MR1) and above; older devices still
            // get the lock flag and the toast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                FeatureToggles.instance.enableFeature(this, "ENABLE_MFA_FOR_90_SEC_ID")
            }

            // displaying toast info message to represent locked app state
            val message = "${LocalizedStrings.string(getString(R.string.app_name))} ${LocalizedStrings.string(getString(R.string.passcode_app_is_locked))}"
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

            // set flags to skip biometrics prompt and go directly to unlock user passcode
            showBiometricsPrompt = false
            unlockPasscode = true
        }

        if (unlockPasscode || hideToolbar) {
            setupToolbar(false, LocalizedStrings.string(getString(R.string.passcode_screen_title)), false)
        } else {
            setupToolbar(true, LocalizedStrings.string(getString(R.string.passcode_screen_title)), true)
        }
        // Navigation finishes without calling setResult, so the caller receives the platform
        // default RESULT_CANCELED with no data.
        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        // check if passcode exists
        val passcode = PreferenceStore.instance.getPasscode()
        // A null, empty or whitespace-only stored passcode counts as none and leads to CREATE
        // whatever the remove, unlock or change flags say.
        if (!passcode.isNullOrBlank()) {
            // passcode exists
            when {
                // Checked in order remove, unlock, change, so the first set flag wins; if none is
                // set, no fragment is shown.
                removePasscode -> {
                    // removing passcode
                    showPasscodeFragment(PasscodeType.REMOVE, null)
                }
                unlockPasscode -> {
                    // unlocking app
                    showPasscodeFragment(PasscodeType.UNLOCK, null)
                }
                changePasscode -> {
                    // changing passcode
                    showPasscodeFragment(PasscodeType.CHANGE, passcodeLength)
                }
            }
        } else {
            // there is no passcode yet
            showPasscodeFragment(PasscodeType.CREATE, passcodeLength)
        }
    }

    override fun onFlowFinished() {
        // set flag for in-app lock to false
        if (fastLock) {
            // Clears the lock flag set in onCreate and replaces this screen with MainActivity, so
            // no result is delivered.
            PreferenceStore.instance.setLockAccount(false)
            navigateToMain()
            return
        }
        setResult(Activity.RESULT_OK, buildResultIntent())
        supportFinishAfterTransition()
    }
}
