/*
 * Shows the prompt text and dot indicators for one step of a passcode flow, while its callers
 * handle the typed digits and decide each step. passcodeType is the current step and
 * originalPasscodeType is the flow that began it, so updatePrompt can word a CREATE step
 * differently inside a CHANGE flow. Callers push typed text through showPartialPasscode or
 * updateDots and signal results with showValidState or showMismatchAnimation. A brute-force
 * lockout, stored as a timestamp in PreferenceStore, is counted down on screen while the fragment
 * is resumed and recomputed on each resume.
 */
package com.soldenix.common.ui.lock

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.core.content.ContextCompat
import androidx.appcompat.widget.AppCompatImageView
import com.bravora.mfa.R
import com.soldenix.common.localization.LocalizedStrings
import com.soldenix.common.ui.BaseFragment
import com.soldenix.common.ui.lock.PasscodeFragment.PasscodeType
import com.soldenix.common.ui.viewbinding.FragmentViewBindings
import java.util.Date
import java.util.concurrent.TimeUnit
import databinding.FragmentLockSlideBinding
import prefs2.PreferenceStore

class PasscodeSlideFragment : BaseFragment(R.layout.fragment_lock_slide) {
    companion object {
        fun newInstance(
            passcodeType: PasscodeType,
            originalPasscodeType: PasscodeType,
            passcodeLength: Int,
        ): PasscodeSlideFragment {
            // Fields are set directly rather than through arguments; onSaveInstanceState keeps them
            // across recreation.
            return PasscodeSlideFragment().apply {
                this.originalPasscodeType = originalPasscodeType
                this.passcodeType = passcodeType
                this.passcodeLength = passcodeLength
            }
        }
    }

    private lateinit var passcodeType: PasscodeType
    private lateinit var originalPasscodeType: PasscodeType
    private var passcodeLength = 8

    private val binding by FragmentViewBindings.viewBinding(this, FragmentLockSlideBinding::bind)
    /**
     * Built fresh from the binding on every read, so it is usable only while the view exists;
     * passcodeLength and the typed text must stay within the ten dots it holds.
     */
    private val dotViews: Array<AppCompatImageView>
        get() = binding.run {
            arrayOf(lock0, lock1, lock2, lock3, lock4, lock5, lock6, lock7, lock8, lock9)
        }
    private var lockoutTimer: CountDownTimer? = null

    private fun showDots() {
        (0 until passcodeLength).forEach {
            dotViews[it].visibility = View.VISIBLE
        }
    }

    /**
     * Also resets the text color to placeholder, which is how the mismatch and lockout states lose
     * their red color.
     */
    private fun updatePrompt() {
        binding.lockPrompt.setTextColor(ContextCompat.getColor(requireContext(), R.color.color_placeholder))
        binding.lockPrompt.text = when (passcodeType) {
            PasscodeType.CREATE -> when (originalPasscodeType) {
                PasscodeType.CHANGE -> LocalizedStrings.string(getString(R.string.passcode_please_enter_your_new_passcode))
                else -> LocalizedStrings.string(getString(R.string.passcode_please_create_your_passcode))
            }
            PasscodeType.CONFIRM -> when (originalPasscodeType) {
                PasscodeType.CHANGE -> LocalizedStrings.string(getString(R.string.passcode_please_confirm_new_passcode))
                else -> LocalizedStrings.string(getString(R.string.passcode_please_confirm_passcode))
            }
            PasscodeType.UNLOCK, PasscodeType.REMOVE -> LocalizedStrings.string(getString(R.string.passcode_please_enter_your_passcode))
            PasscodeType.CHANGE -> LocalizedStrings.string(getString(R.string.passcode_please_enter_your_current_passcode))
        }
    }

    /**
     * The prompt and dots stay red while the shake runs; when it ends, the normal prompt and
     * placeholder tint return before onAnimationFinished runs, so the callback sees the screen
     * already restored.
     */
    fun showMismatchAnimation(onAnimationFinished: () -> Unit) {
        binding.lockPrompt.text = LocalizedStrings.string(getString(R.string.passcode_do_not_match))
        binding.lockPrompt.setTextColor(ContextCompat.getColor(requireContext(), R.color.color_red))
        val animation = AnimationUtils.loadAnimation(context, R.anim.shake).apply {
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                    tintDots(R.color.color_red)
                }

                override fun onAnimationEnd(animation: Animation) {
                    updatePrompt()
                    tintDots(R.color.color_placeholder)
                    onAnimationFinished()
                }

                override fun onAnimationRepeat(animation: Animation) {
                    // no use
                }
            },
            )
        }
        binding.lockContainer.animation = animation
        animation.start()
    }

    /**
     * Does nothing when the fragment has no context, such as after detach.
     */
    private fun tintDots(color: Int) {
        context?.let { ctx ->
            for (view in dotViews) {
                view.backgroundTintList = ContextCompat.getColorStateList(ctx, color)
                view.invalidate()
            }
        }
    }

    /**
     * Empties every dot first, then fills one per typed character, e.g. "123" fills lock0 to
     * lock2; the reset is what makes deleted characters show as empty.
     */
    private fun fillDots(typedPin: String) {
        context?.let { ctx ->
            val fill = ContextCompat.getDrawable(ctx, R.drawable.ic_dot_fill_vector)
            val unfill = ContextCompat.getDrawable(ctx, R.drawable.ic_dot_empty_vector)
            dotViews.forEach {
                it.background = unfill
            }
            for (i in typedPin.indices) {
                dotViews[i].background = fill
            }
        }
    }

    /**
     * Unlike updateDots, also resets the tint, clearing a green or red state left from an earlier
     * attempt.
     */
    fun showPartialPasscode(typedPasscode: String) {
        fillDots(typedPasscode)
        tintDots(R.color.color_placeholder)
    }

    fun updateDots(typedPasscode: String) {
        fillDots(typedPasscode)
    }

    fun showValidState() {
        tintDots(R.color.color_primary_green)
    }

    /**
     * Example: 125000 ms gives toMinutes 2 and 125 % 60 = 5 seconds, shown as 02:05 under the wait
     * message.
     */
    @SuppressLint("SetTextI18n")
    private fun showLockoutTime(milliseconds: Long) {
        val minutes = String.format("%02d", TimeUnit.MILLISECONDS.toMinutes(milliseconds))
        val seconds = String.format("%02d", TimeUnit.MILLISECONDS.toSeconds(milliseconds) % 60)
        binding.lockPrompt.text = "${LocalizedStrings.string(R.string.quick_access_too_many_attemps_please_wait)}\n" + "$minutes:$seconds"
        binding.lockPrompt.setTextColor(ContextCompat.getColor(requireContext(), R.color.color_red))
        // toMinutes and toSeconds truncate, so this holds only when under one second remains,
        // including the 0 passed when the timer finishes.
        if (minutes == "00" && seconds == "00") {
            // lockout expired
            updatePrompt()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // After recreation the fields set in newInstance are gone, so they are restored here
        // before updatePrompt reads the lateinit types; the saved ordinals must match
        // PasscodeType's order, and a missing length keeps the default 8.
        savedInstanceState?.let { state ->
            passcodeType = PasscodeType.values()[state.getInt("STATE_PASSCODE_TYPE")]
            originalPasscodeType = PasscodeType.values()[state.getInt("STATE_ORIGINAL_PASSCODE_TYPE")]
            passcodeLength = state.getInt("STATE_PASSCODE_LENGTH", passcodeLength)
        }

        binding.toolbarTitle.text = LocalizedStrings.string(getString(R.string.quick_access_screen_title))
        updatePrompt()
        showDots()
    }

    override fun onPause() {
        super.onPause()
        // Stops the ticks while the fragment is not resumed; onResume builds a new timer from the
        // stored timestamp, so the shown time stays correct after a pause.
        lockoutTimer?.cancel()
    }

    override fun onResume() {
        super.onResume()
        resumeLockoutTimer()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        with(outState) {
            putInt("STATE_PASSCODE_TYPE", passcodeType.ordinal)
            putInt("STATE_ORIGINAL_PASSCODE_TYPE", originalPasscodeType.ordinal)
            putInt("STATE_PASSCODE_LENGTH", passcodeLength)
        }
        super.onSaveInstanceState(outState)
    }

    /**
     * The remaining time is the stored disabled-until timestamp minus now, e.g. a timestamp 90000
     * ms ahead starts a timer that ticks once per second from 01:30.
     */
    fun resumeLockoutTimer() {
        val now = Date()
        val lockedUntil = Date(PreferenceStore.instance.getPasscodeBruteForceDisabledUntil())
        if (lockedUntil.after(now)) {
            // Cancels any earlier timer so that two timers never write the prompt at once.
            lockoutTimer?.cancel()
            val millis = lockedUntil.time - now.time
            // counts down the remaining lockout time on screen
            lockoutTimer = object : CountDownTimer(millis, 1000L) {
                override fun onTick(millisUntilFinished: Long) {
                    showLockoutTime(millisUntilFinished)
                }

                override fun onFinish() {
                    showLockoutTime(0L)
                }
            }.start()
        } else {
            // With no active lockout, showLockoutTime(0) writes the wait text and at once replaces
            // it with the normal prompt, clearing any leftover lockout message.
            showLockoutTime(0L)
        }
    }
}
