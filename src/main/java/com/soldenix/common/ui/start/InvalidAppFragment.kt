/*
 * Shows a system-requirements error screen whose message depends on the IntegrityResult the
 * fragment was created with. newInstance stores the result in a lateinit field and
 * onSaveInstanceState writes its enum name. onViewCreated restores the result from saved state and
 * then maps it to a localized message.
 */
package com.soldenix.common.ui.start

import android.os.Bundle
import android.view.View
import com.bravora.mfa.R
import databinding.FragmentInvalidCertificateBinding
import com.soldenix.common.localization.LocalizedStrings
import com.soldenix.common.ui.BaseFragment
import com.soldenix.common.ui.viewbinding.bind
import integrity.DeviceIntegrityChecker.IntegrityResult

class InvalidAppFragment : BaseFragment(R.layout.fragment_invalid_certificate) {

    companion object {
        private val TAG = InvalidAppFragment::class.java.name

        private const val STATE_PLAY_INTEGRITY = "STATE_PLAY_INTEGRITY"

        fun newInstance(integrityResult: IntegrityResult): InvalidAppFragment =
            InvalidAppFragment().apply {
                playIntegrityResult = integrityResult
            }
    }

    /**
     * Must be set through newInstance before the view is created, since onViewCreated reads it; it
     * is not kept in fragment arguments, so after recreation only the saved enum name restores it.
     */
    private lateinit var playIntegrityResult: IntegrityResult

    private val binding by bind(FragmentInvalidCertificateBinding::bind)

    private fun setUIStrings() {
        with(binding) {
            title.text = LocalizedStrings.string(getString(R.string.start_system_requirements))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The result is stored by enum name so that IntegrityResult.valueOf can rebuild it.
        outState.putString(STATE_PLAY_INTEGRITY, playIntegrityResult.name)
        super.onSaveInstanceState(outState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUIStrings()
        // Restoring happens before the message is chosen, so a recreated fragment shows the
        // message for its saved result.
        savedInstanceState?.run {
            getString(STATE_PLAY_INTEGRITY)?.let { playIntegrityResult = IntegrityResult.valueOf(it) }
        }
        binding.message.text = when (playIntegrityResult) {
            // Two results share one message: GOOGLE_PLAY_SERVICES_MISSING shows the same
            // not-passed text as a failed integrity check. Any result not listed here leaves the
            // message empty.
            IntegrityResult.PLAY_INTEGRITY_CHECK_FAILED, IntegrityResult.GOOGLE_PLAY_SERVICES_MISSING -> {
                LocalizedStrings.string(getString(R.string.start_system_requirements_play_integrity_not_passed))
            }
            IntegrityResult.RETRY -> LocalizedStrings.string(getString(R.string.start_system_requirements_play_integrity_retry))
            IntegrityResult.SECRET_KEY_NOT_HARDWARE_BACKED -> LocalizedStrings.string(getString(R.string.start_system_requirements_secret_key_not_hardware_backed))
            IntegrityResult.DEVICE_CLOCK_BACK_IN_TIME -> LocalizedStrings.string(getString(R.string.start_system_requirements_clock_back_in_time))
            IntegrityResult.DEVICE_TAMPERED -> LocalizedStrings.string(getString(R.string.start_system_requirements_device_was_seems_tampered))
            else -> ""
        }
    }
}
