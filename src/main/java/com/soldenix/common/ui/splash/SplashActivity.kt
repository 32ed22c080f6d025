package com.soldenix.common.ui.splash

import android.content.Intent
import android.os.Bundle
import android.os.PersistableBundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.bravora.android.sdk.api.errors.ItsMeError
import com.bravora.mfa.R
import com.soldenix.common.isJpmcFlavor
import com.soldenix.common.isPairingFlavor
import com.soldenix.common.localization.LocalizedStrings
import com.soldenix.common.ui.BaseActivity
import com.soldenix.common.ui.guide.GuideActivity
import com.soldenix.common.ui.start.StartActivity
import api.ApiService
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import databinding.SplashBinding
import prefs2.PreferenceStore
import secureauth.android.token.BuildConfig

class SplashActivity : BaseActivity() {

    companion object {
        private val TAG = SplashActivity::class.java.name
    }

    private val binding by lazy { SplashBinding.inflate(layoutInflater) }

    private var forceLock: Boolean = false

    override var preventFetchingLocationFromBase: Boolean = true
    override var showFlavorTag: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setTheme runs before setContentView so the chosen theme applies to the inflated layout;
        // the light theme needs both the jpmc flavor and the theme_light resource flag.
        setTheme(if (isJpmcFlavor && resources.getBoolean(R.bool.theme_light)) R.style.LightTheme else R.style.DarkTheme)
        setContentView(binding.root)

        initViews(binding.container)
        updateCopyright()

        intent.extras?.let {
            forceLock = it.getBoolean("ARG_LOCK_ACTIVITY", false)
        }

        // After recreation the saved forceLock wins over the intent extra, and the pairing extra
        // is not handled a second time.
        if (savedInstanceState != null) {
            forceLock = savedInstanceState.getBoolean("STATE_FORCE_LOCK", false)
        } else {
            handlePairingIntent()
        }
    }

    override fun onErrorNoInternet(error: ItsMeError) {
        // Do nothing
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent has to come first because handlePairingIntent reads the activity's current
        // intent rather than the parameter.
        setIntent(intent)
        handlePairingIntent()
    }

    override fun onResume() {
        super.onResume()
        PreferenceStore.run {
            // Since && binds tighter than ||, the start screen is chosen when the pairing flavor
            // is on, or when the state is not ready and the guide has not been shown; for example,
            // outside the pairing flavor, a not-ready state with the guide already shown goes to
            // the guide.
            if (!currentState.isReady() && !isGuideShown || isPairingFlavor) {
                navigateToStartAfterDelay()
            } else {
                navigateToGuide()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        outState.putBoolean("STATE_FORCE_LOCK", forceLock)
        super.onSaveInstanceState(outState, outPersistentState)
    }

    private fun handlePairingIntent() {
        // A missing extra returns at once, and a blank uid or a non-pairing flavor is ignored. The
        // uid is passed to ApiService only when it differs from the current account's uid, which
        // includes the case where there is no current account.
        val pairingUid = intent.getStringExtra("PARAM_PAIRING_UID") ?: return
        if (isPairingFlavor && pairingUid.isNotBlank()) {
            if (ApiService.currentAccount()?.uid != pairingUid) ApiService.setPairingUid(pairingUid)
        }
    }

    private fun updateCopyright() {
        with(binding) {
            if (isJpmcFlavor) {
                copyright.text = getString(R.string.jpmc_copyright_text)
                version.text = getString(R.string.jpmc_version_text, BuildConfig.VERSION_NAME)
                return
            }
            copyright.text = LocalizedStrings.string(getString(R.string.start_copyright))
        }
    }

    private fun navigateToGuide() {
        val intent = Intent(
            this,
            GuideActivity::class.java
        )
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        finish()
    }

    private fun navigateToStartAfterDelay() {
        lifecycleScope.launch {
            // The lifecycle is checked again after the 400 ms wait, so if the activity paused in
            // between, no start screen is launched; the coroutine belongs to lifecycleScope and is
            // cancelled on destroy.
            delay(400)
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                val intent = Intent(this@SplashActivity, StartActivity::class.java)
                startActivity(intent)
                finish()
                overridePendingTransition(R.anim.no_animation, R.anim.no_animation)
            }
        }
    }
}
