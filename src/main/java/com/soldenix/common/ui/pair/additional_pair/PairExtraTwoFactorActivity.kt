/*
 * Runs a newly registered user through a sequence of extra sign-in factor screens (email, KBA,
 * mobile, passcode), one fragment at a time, then finishes with RESULT_OK. onCreate builds the
 * ordered factor list from the intent's UserRegisterResponse, or from saved state, and starts the
 * sequence. Each fragment reports back through the listener callbacks, and most of them call
 * advanceStep, which moves the shared stepIndex forward and shows the next screen. The KBA and
 * phone flows also have a second screen within the same step.
 */
package com.soldenix.common.ui.pair.additional_pair

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.bravora.android.sdk.api.models.response.QuestionResponse
import com.bravora.android.sdk.api.models.response.UserRegisterResponse
import com.bravora.mfa.R
import com.soldenix.common.localization.LocalizedStrings
import com.soldenix.common.model.ProfileType
import com.soldenix.common.ui.BaseActivity
import com.soldenix.common.ui.lock.PasscodeFragment
import callbacks.DialogClickListener
import logging.Logger
import profile.PairProfileListener
import pairing.PairFlowCallbacks
import com.soldenix.common.DialogHelper
import phone.AddPhoneFragmentHost
import phone.ConfirmPhoneFragment
import kba.AnswerKbaFragment
import kba.PickKbaFragment
import com.soldenix.common.ui.profile.AddEmailFragment
import events.PairingEvents
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.Locale

class PairExtraTwoFactorActivity : BaseActivity(), PairFlowCallbacks,
    PairProfileListener {
    override val layoutId: Int
        get() = R.layout.activity_empty

    /**
     * Ordered (factor name, lowercased requirement) pairs. The list position is the step number
     * used by stepIndex.
     */
    private var factors: MutableList<Pair<String, String>> = ArrayList()//second is mandatory or optional
    private lateinit var userRegisterResponse: UserRegisterResponse
    /**
     * Index into factors of the step now on screen. -1 means no step has been shown yet.
     */
    private var stepIndex = -1
    override var showFlavorTag = true


    /**
     * Every done callback advances by one step, whatever the current step is.
     */
    override fun onFactorStepCompleted() {
        advanceStep()
    }


    override fun onEmailDone() {
        advanceStep()
    }

    override fun onKbaDone() {
        advanceStep()
    }

    /**
     * Stays on the same step and swaps the pick screen for the answer screen. The step only moves
     * on later, through onKbaDone.
     */
    override fun onKbaQuestionPicked(question: QuestionResponse) {
        showAnswerKbaScreen(question)
    }

    override fun onPasscodeDone() {
        advanceStep()
    }

    override fun onMobileDone() {
        advanceStep()

    }

    /**
     * Also stays within the mobile step, moving from entering the phone to confirming it.
     */
    override fun onConfirmPhone() {
        showConfirmPhoneScreen()
    }

    override fun showSkipStepDialog() {
        DialogHelper.createDialog(this,
            LocalizedStrings.string(R.string.pair_oob_extra_skip_this_step),
            LocalizedStrings.string(R.string.pair_oob_extra_confirm_two_factor_confirm_skip),
            LocalizedStrings.string(R.string.pair_oob_extra_skip),
            LocalizedStrings.string(R.string.pair_oob_extra_cancel),
            cancelable = false,
            listener = object : DialogClickListener {
                override fun clickOk() {
                    // Skipping counts as finishing the step. Cancel leaves the current screen as
                    // it is.
                    advanceStep()
                }

                override fun clickCancel() {
                }
            }).show()
    }

    override fun showSkipStepDialogFromMenu() {
        DialogHelper.createDialog(this,
            LocalizedStrings.string(R.string.pair_oob_extra_skip_this_step),
            LocalizedStrings.string(R.string.pair_oob_extra_confirm_two_factor_confirm_skip),
            LocalizedStrings.string(R.string.pair_oob_extra_skip),
            LocalizedStrings.string(R.string.pair_oob_extra_cancel),
            cancelable = false,
            listener = object : DialogClickListener {
                override fun clickOk() {
                    advanceStep()
                }

                override fun clickCancel() {
                }
            }).show()
    }

    override fun showSkipStepDialogForProfile(profileType: ProfileType) {
        DialogHelper.createDialog(this,
            LocalizedStrings.string(R.string.pair_oob_extra_skip_this_step),
            LocalizedStrings.string(R.string.pair_oob_extra_confirm_two_factor_confirm_skip),
            LocalizedStrings.string(R.string.pair_oob_extra_skip),
            LocalizedStrings.string(R.string.pair_oob_extra_cancel),
            cancelable = false,
            listener = object : DialogClickListener {
                override fun clickOk() {
                    advanceStep()
                }

                override fun clickCancel() {
                }
            }).show()
    }

    /**
     * Past the last factor, the flow ends. With two factors, completing step 1 makes stepIndex 2,
     * which is at least the size of 2, so the activity finishes. An empty list finishes on the
     * first call from onCreate.
     */
    private fun advanceStep() {
        stepIndex += 1
        if (stepIndex >= factors.size) {
            setResult(Activity.RESULT_OK, Intent())
            finish()
            return
        }
        // Only the factor name picks the screen. Each show method then looks the requirement up
        // again by name.
        when (factors[stepIndex].first) {
            "kba" -> {
                showPickKbaScreen()
            }
            "mobile" -> {
                showAddPhoneScreen()
            }
            "email" -> {
                showAddEmailScreen()

            }
            "passcode" -> {
                showCreatePasscodeScreen()
            }
        }
    }

    /**
     * Replaces the container's fragment without adding it to the back stack, so onBackPressed
     * handles back navigation itself.
     */
    private fun showFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, fragment, fragment.javaClass.name)
            .commit()
    }

    private fun showAddEmailScreen() {
        Logger.log("Show Add Email screen")
        val factor = factors.firstOrNull { it.first == "email" }
        // Passes true unless the email factor is "mandatory". For example, "optional" gives true,
        // and so does no email factor at all (null is not "mandatory").
        showFragment(AddEmailFragment.newInstance(factor?.second != "mandatory"))

    }

    private fun showAddPhoneScreen() {
        Logger.log("Show add Phone screen")
        val factor = factors.firstOrNull { it.first == "mobile" }
        showFragment(AddPhoneFragmentHost.newInstance(factor?.second != "mandatory"))


    }

    private fun showAnswerKbaScreen(question: QuestionResponse) {
        Logger.log("Show Answer KBA")
        showFragment(AnswerKbaFragment.newInstance(question))
    }

    private fun showConfirmPhoneScreen() {
        Logger.log("Show Confirm Phone screen")
        val factor = factors.firstOrNull { it.first == "mobile" }
        // Uses the mobile factor's requirement, the same as the add-phone screen, so both phone
        // screens get the same value.
        showFragment(ConfirmPhoneFragment.newInstance(false, factor?.second != "mandatory"))

    }

    private fun showCreatePasscodeScreen() {
        val factor = factors.firstOrNull { it.first == "passcode" }
        // Only the last argument comes from the factor. It is true unless passcode is "mandatory".
        showFragment(
            PasscodeFragment.newInstance(PasscodeFragment.PasscodeType.CREATE, null,
                false,
                true,
                factor?.second != "mandatory"))
    }

    private fun showPickKbaScreen() {
        Logger.log("Show Pick KBA")
        val factor = factors.firstOrNull { it.first == "kba" }
        showFragment(PickKbaFragment.newInstance(factor?.second != "mandatory"))
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val title = LocalizedStrings.string(getString(R.string.pair_oob_extra_screen_pair_two_factor))
        super.setupToolbar(false, title, false)

        // Restoring subtracts one from the saved index because advanceStep at the end adds it
        // back. A saved 2 becomes 1, then 2 again, which re-shows the same step.
        savedInstanceState?.let { state ->
            stepIndex = state.getInt(STATE_STEP_POSITION) - 1
            factors =
                (state.getSerializable(STATE_FACTORS) as ArrayList<Pair<String, String>>).toMutableList()
        } ?: kotlin.run {
            // Only a fresh start reads the intent. With no extras or no response, factors stays
            // empty and the activity finishes at once.
            intent.extras?.let {
                it.getParcelable<UserRegisterResponse>(ARG_USER_REGISTER_RESPONSE)?.let { response ->
                    userRegisterResponse = response
                    userRegisterResponse.profileFactors?.let { profileFactorsResponse ->
                        profileFactorsResponse.emailFactor?.let { email ->
                            factors.add(Pair("email", email.lowercase(Locale.getDefault())))
                        }
                        profileFactorsResponse.kbaFactor?.let { kba ->
                            factors.add(Pair("kba", kba.lowercase(Locale.getDefault())))
                        }
                        profileFactorsResponse.mobileFactor?.let { mobile ->
                            factors.add(Pair("mobile", mobile.lowercase(Locale.getDefault())))
                        }
                        profileFactorsResponse.passcodeFactor?.let { passcode ->
                            factors.add(Pair("passcode", passcode.lowercase(Locale.getDefault())))
                        }
                        // Requirements other than "mandatory" or "optional" are dropped. sortWith
                        // is stable, so within each group the insertion order email, kba, mobile,
                        // passcode is kept. For example, email optional and kba mandatory become
                        // [kba, email].
                        factors = factors.filter {
                            it.second == "mandatory" || it.second == "optional"
                        }.toMutableList()
                        //need to sort this list to ensure mandatory are first
                        //since 'mandatory' comes alphabetically before 'optional' we can sort by it
                        factors.sortWith(FactorComparator)
                    } ?: kotlin.run {
                        // without profile factors every new user factor is mandatory
                        userRegisterResponse.newUserFactors.let { newUserFactors ->

                            if (newUserFactors.isNotEmpty()) {
                                // Names are used as given and each is marked mandatory. An empty
                                // list leaves factors empty.
                                newUserFactors.forEach { factorName ->
                                    factors.add(Pair(factorName, "mandatory"))
                                }
                            }
                        }
                    }
                }
            }
        }
        // The email_verified push moves the flow on while its email step shows.
        addDisposable(PairingEvents.emailVerified().observeOn(AndroidSchedulers.mainThread()).subscribe {
            // Checking the current step means a push only advances the flow while the email step
            // is showing. During any other step, or before the first step (getOrNull(-1) is null),
            // it is ignored.
            if (factors.getOrNull(stepIndex)?.first == "email") onEmailDone()
        })
        // Shows the first step, or the restored one.
        advanceStep()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        //copying since an array list implements serializable
        outState.putSerializable(STATE_FACTORS, ArrayList(factors))
        // Saves the index of the step now on screen. onCreate subtracts one so that advanceStep
        // lands back on it.
        outState.putInt(STATE_STEP_POSITION, stepIndex)
        super.onSaveInstanceState(outState)
    }

    override fun onBackPressed() {
        //back only leads from the KBA answer and phone confirm screens to their previous step
        val fragment = supportFragmentManager.findFragmentById(R.id.fragmentContainer)
        // Going back to the pick screen leaves stepIndex unchanged, so the flow carries on within
        // the same KBA step.
        if (fragment is AnswerKbaFragment) {
            showPickKbaScreen()
        } else if (fragment is ConfirmPhoneFragment) {
            showAddPhoneScreen()
        }
    }

    private object FactorComparator : Comparator<Pair<String, String>> {
        override fun compare(first: Pair<String, String>, second: Pair<String, String>) =
            if (first.second.uppercase() == "mandatory") {
                -1
            } else if (second.second.uppercase() == "mandatory") {
                1
            } else {
                // Compared as strings, "mandatory" sorts before "optional", which puts mandatory
                // factors first.
                first.second.compareTo(second.second)
            }
    }

    companion object {
        /**
         * The key under which callers put the UserRegisterResponse parcelable in the launching
         * intent.
         */
        const val ARG_USER_REGISTER_RESPONSE = "ARG_USER_REGISTER_RESPONSE"
        private const val STATE_FACTORS = "STATE_USER_REGISTER_RESPONSE"
        private const val STATE_STEP_POSITION = "STATE_STEP_POSITION"
    }

}
