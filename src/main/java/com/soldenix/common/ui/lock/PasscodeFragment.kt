/*
 * Runs passcode entry as one state machine. step holds the current stage, typed the digits so far,
 * newPasscode the value awaiting confirmation, and slide the child fragment that draws them.
 * onDigit gathers digits up to length, onEntered acts on a full entry, and showStep moves to
 * another stage with an empty entry and a fresh slide. Passcodes and the wrong-try counters live
 * in PreferenceStore, so a lockout holds for any new instance of this fragment.
 */
package com.soldenix.common.ui.lock

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.biometric.BiometricManager
import androidx.core.os.bundleOf
import callback.PasscodeCallback
import com.bravora.mfa.R
import com.soldenix.common.localization.LocalizedStrings
import com.soldenix.common.ui.BaseFragment
import com.soldenix.common.ui.fingerprint.BiometricFailure
import com.soldenix.common.ui.fingerprint.BiometricsCallback
import com.soldenix.common.ui.fingerprint.BiometricsUtil
import databinding.FragmentPasscodeBinding
import pairing.PairFlowCallbacks
import prefs2.PreferenceRemover
import prefs2.PreferenceStore

/**
 * The keypad and the passcode flow. Each step shows in a PasscodeSlideFragment: CREATE then CONFIRM
 * (a mismatch shakes and starts over, a match stores the passcode); UNLOCK and REMOVE compare with the
 * stored passcode; CHANGE asks the current one, then the new one twice. Wrong tries count in
 * PREF_PASSCODE_BRUTE_FORCE_ATTEMPTS; the MAX_ATTEMPTS-th sets the lockout time the slide counts down.
 *
 * The host hears the end through its own callback interface: a host that implements
 * callback.PasscodeCallback (PasscodeActivity) gets onPasscodeConfirmed, onFlowFinished, onUnlockSuccess
 * or onPasscodeCancelled (skip); a host that implements pairing.PairFlowCallbacks (PairExtraTwoFactorActivity)
 * gets onPasscodeDone for any end, and skip shows its showSkipStepDialog.
 */
class PasscodeFragment : BaseFragment(R.layout.fragment_passcode) {
    /**
     * CREATE and CONFIRM handle a new passcode and ignore the lockout, while UNLOCK, REMOVE and
     * CHANGE check entries against the stored passcode.
     */
    enum class PasscodeType { CREATE, CONFIRM, UNLOCK, REMOVE, CHANGE }

    companion object {
        /**
         * This is the number of wrong tries before a lockout; once a lockout triggers, the counter
         * restarts at zero.
         */
        private const val MAX_ATTEMPTS = 5
        private const val LOCKOUT_MILLIS = 30_000L
        private const val DEFAULT_LENGTH = 4

        /** A null length makes a new passcode DEFAULT_LENGTH digits long. */
        fun newInstance(
            type: PasscodeType,
            length: Int?,
            showBiometricsPrompt: Boolean,
            showEnableFingerprintDialog: Boolean,
            showSkipButton: Boolean,
        ) = PasscodeFragment().apply {
            // These keys are read back by type, showStep, onViewCreated and askBiometricsOrEnd, so
            // renaming a key means changing every one of them.
            arguments = bundleOf(
                "TYPE" to type.name, "LENGTH" to (length ?: DEFAULT_LENGTH), "BIOMETRICS" to showBiometricsPrompt,
                "ENABLE_FINGERPRINT" to showEnableFingerprintDialog, "SKIP" to showSkipButton,
            )
        }
    }

    /**
     * This is the flow the host asked for and never changes; step is the stage within it. A
     * missing TYPE argument throws here.
     */
    private val type get() = PasscodeType.valueOf(requireArguments().getString("TYPE")!!)
    /**
     * This is empty when no passcode is stored. A checking step then has length 0, and onDigit
     * drops every digit.
     */
    private val storedPasscode get() = PreferenceStore.instance.getPasscode().orEmpty()

    private lateinit var slide: PasscodeSlideFragment
    private var step = PasscodeType.CREATE
    /**
     * Holds the number of digits the current step needs: the LENGTH argument for a new passcode,
     * otherwise the stored passcode's length.
     */
    private var length = DEFAULT_LENGTH
    private var typed = ""
    private var newPasscode = ""

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = FragmentPasscodeBinding.bind(view)
        // A key's digit is its index in binding.keys, so that list must run from 0 to 9 in order.
        binding.keys.forEachIndexed { digit, key -> key.setOnClickListener { onDigit(digit) } }
        binding.keyDelete.text = LocalizedStrings.string(getString(R.string.passcode_delete))
        binding.keyDelete.setOnClickListener {
            typed = typed.dropLast(1)
            slide.showPartialPasscode(typed)
        }
        binding.buttonSkip.visibility = if (requireArguments().getBoolean("SKIP")) View.VISIBLE else View.GONE
        binding.buttonSkip.text = LocalizedStrings.string(getString(R.string.pair_oob_extra_skip))
        binding.buttonSkip.setOnClickListener {
            when (val host = activity) {
                is PasscodeCallback -> host.onPasscodeCancelled()
                is PairFlowCallbacks -> host.showSkipStepDialog()
            }
        }
        showStep(type)

        // A failed or cancelled prompt ends nothing, and the keypad stays for the passcode.
        if (type == PasscodeType.UNLOCK && requireArguments().getBoolean("BIOMETRICS") &&
            PreferenceStore.instance.isUserFingerprint
        ) {
            // The prompt adds a fragment of its own, so it waits until this one is attached.
            view.post { authenticate { if (it) end { onUnlockSuccess() } } }
        }
    }

    private fun showStep(next: PasscodeType) {
        step = next
        typed = ""
        val new = next == PasscodeType.CREATE || next == PasscodeType.CONFIRM
        // For example, with LENGTH 6 and a stored 4-digit passcode, CHANGE first takes 4 digits,
        // and then its CREATE and CONFIRM steps take 6.
        length = if (new) requireArguments().getInt("LENGTH") else storedPasscode.length
        slide = PasscodeSlideFragment.newInstance(next, type, length)
        // commitNow swaps the slide at once, so the new slide is already showing when the next
        // digit or state call reaches it.
        childFragmentManager.beginTransaction().replace(R.id.passcodeSlide, slide).commitNow()
    }

    /**
     * The lockout is a stored deadline in epoch milliseconds, so it ends by itself once the clock
     * passes it.
     */
    private fun lockedOut() = PreferenceStore.instance.getPasscodeBruteForceDisabledUntil() > System.currentTimeMillis()

    private fun onDigit(digit: Int) {
        // A full entry takes no more digits while onEntered, or the mismatch shake it starts, is
        // still handling it.
        if (typed.length >= length) return
        // Only checks against the stored passcode are blocked, so a new passcode can still be
        // typed during a lockout.
        if (step != PasscodeType.CREATE && step != PasscodeType.CONFIRM && lockedOut()) {
            slide.resumeLockoutTimer()
            return
        }
        typed += digit
        slide.showPartialPasscode(typed)
        if (typed.length == length) onEntered(typed)
    }

    private fun onEntered(entry: String) {
        when (step) {
            PasscodeType.CREATE -> {
                newPasscode = entry
                showStep(PasscodeType.CONFIRM)
            }
            PasscodeType.CONFIRM -> if (entry == newPasscode) {
                PreferenceStore.instance.setPasscode(entry)
                slide.showValidState()
                askBiometricsOrEnd()
            } else {
                // A wrong confirmation discards both entries, and the user starts over at CREATE.
                mismatch { showStep(PasscodeType.CREATE) }
            }
            else -> if (entry == storedPasscode) {
                PreferenceStore.instance.setPasscodeBruteForceAttempts(0)
                slide.showValidState()
                when (step) {
                    // The stored passcode stays in place until the new one is confirmed.
                    PasscodeType.CHANGE -> showStep(PasscodeType.CREATE)
                    PasscodeType.REMOVE -> {
                        // Biometrics need a passcode, so they go with it.
                        PreferenceRemover.instance.remove("PREF_PASSCODE")
                        PreferenceStore.instance.setUserFingerprint(false)
                        end { onFlowFinished() }
                    }
                    else -> end { onFlowFinished() }
                }
            } else {
                // Worked case: with 4 misses stored, this miss makes 5. That sets the deadline
                // 30000 ms from now and stores 0, so the first miss after the lockout counts as 1
                // again.
                val attempts = PreferenceStore.instance.getPasscodeBruteForceAttempts() + 1
                if (attempts >= MAX_ATTEMPTS) {
                    PreferenceStore.instance.setPasscodeBruteForceDisabledUntil(System.currentTimeMillis() + LOCKOUT_MILLIS)
                }
                PreferenceStore.instance.setPasscodeBruteForceAttempts(if (attempts >= MAX_ATTEMPTS) 0 else attempts)
                // Every miss, not only the one that locks, resumes the slide's lockout timer once
                // the shake ends.
                mismatch { slide.resumeLockoutTimer() }
            }
        }
    }

    /** Shakes the slide: the keypad takes no digit until the shake ends, then the digits go and then() runs. */
    private fun mismatch(then: () -> Unit) = slide.showMismatchAnimation {
        typed = ""
        slide.updateDots("")
        then()
    }

    /**
     * Reached only after a matched CONFIRM, when the new passcode is already stored. Without the
     * dialog the host hears onPasscodeConfirmed. With it, the host hears onFlowFinished whichever
     * button is pressed and whether or not the biometric check passes.
     */
    private fun askBiometricsOrEnd() {
        val canAsk = requireArguments().getBoolean("ENABLE_FINGERPRINT") && !PreferenceStore.instance.isUserFingerprint &&
            BiometricsUtil.canAuthenticateWithBiometrics(requireActivity()) == BiometricManager.BIOMETRIC_SUCCESS
        if (!canAsk) return end { onPasscodeConfirmed() }
        AlertDialog.Builder(requireContext())
            .setMessage(LocalizedStrings.string(getString(R.string.passcode_enable_biometrics_message)))
            .setCancelable(false)
            .setPositiveButton(LocalizedStrings.string(getString(R.string.passcode_enable_biometrics_yes))) { _, _ ->
                authenticate { success ->
                    if (success) PreferenceStore.instance.setUserFingerprint(true)
                    end { onFlowFinished() }
                }
            }
            .setNegativeButton(LocalizedStrings.string(getString(R.string.passcode_enable_biometrics_no))) { _, _ ->
                end { onFlowFinished() }
            }
            .show()
    }

    /**
     * Turns BiometricsUtil's callbacks into one yes/no answer: only onSuccess gives true, while
     * failure, lockout, cancel or an unsafe device all give false.
     */
    private fun authenticate(done: (Boolean) -> Unit) {
        BiometricsUtil.authenticateWithBiometricsUsingKeyAlias(requireActivity(), object : BiometricsCallback {
            override fun onSuccess() = done(true)
            override fun onEnrolled() = Unit // follows onSuccess
            override fun onFailure(failureType: BiometricFailure) = done(false)
            override fun onUnsafeDevice() = done(false)
        })
    }

    /**
     * A host that implements both interfaces hears only the PasscodeCallback call, and a host that
     * implements neither hears nothing.
     */
    private fun end(callback: PasscodeCallback.() -> Unit) {
        when (val host = activity) {
            is PasscodeCallback -> host.callback()
            is PairFlowCallbacks -> host.onPasscodeDone()
        }
    }
}
