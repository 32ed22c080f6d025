/*
 * Hosts one add-profile step, chosen by the AccountMode extra, and finishes as soon as any of the
 * pairing callbacks it implements reports that step done. onCreate sets the toolbar title and the
 * first fragment from the mode, and onConfirmPhone and onKbaQuestionPicked swap in the follow-up
 * screens. Steps are replaced without a back stack, so onBackPressed walks back by hand.
 */
package com.soldenix.common.ui.pair

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.bravora.android.sdk.api.models.response.QuestionResponse
import com.bravora.mfa.R
import com.soldenix.common.localization.LocalizedStrings
import com.soldenix.common.model.ProfileType
import com.soldenix.common.ui.BaseActivity
import com.soldenix.common.ui.profile.AddEmailFragment
import databinding.ActivityProfileBinding
import integrity.AccountMode
import integrity.ProfileFieldType
import kba.AnswerKbaFragment
import kba.PickKbaFragment
import pairing.PairFlowCallbacks
import phone.AddPhoneFragmentHost
import phone.ConfirmPhoneFragment
import profile.PairProfileListener

/**
 * Adds to the profile in the mode of its extra "ARG_ACCOUNT_MODE" with the pairing flow's step screens
 * (email; phone number then its code; security question then its answer) and finishes once the step is
 * done; the profile reloads on resume. The steps have no skip here.
 */
class AccountActivity : BaseActivity(), AccountFlowListener, PairFlowCallbacks, PairProfileListener {
    private val binding by lazy { ActivityProfileBinding.inflate(layoutInflater) }
    /**
     * A missing or wrongly typed extra throws on the first read, which happens in onCreate.
     */
    private val mode by lazy { intent.getSerializableExtra("ARG_ACCOUNT_MODE") as AccountMode }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        initViews(mainViewContainer = binding.fragmentContainer, mainErrorContainer = binding.linearLayoutErrorMessages)
        // Both whens cover every AccountMode, so a new mode will not compile until it gets a title
        // and a first fragment.
        val title = when (mode) {
            AccountMode.ADD_EMAIL -> R.string.account_add_email
            AccountMode.ADD_PHONE -> R.string.account_add_phone
            AccountMode.CONFIRM_PHONE -> R.string.account_confirm_phone
            AccountMode.ADD_SECURITY_QUESTION -> R.string.account_add_security_question
        }
        setupToolbar(true, LocalizedStrings.string(getString(title)), true)
        // After recreation the fragment manager restores the current step, so only a fresh start
        // adds the first one.
        if (savedInstanceState == null) {
            showFragment(when (mode) {
                AccountMode.ADD_EMAIL -> AddEmailFragment.newInstance(false)
                AccountMode.ADD_PHONE -> AddPhoneFragmentHost.newInstance(false)
                AccountMode.CONFIRM_PHONE -> ConfirmPhoneFragment.newInstance(true, false)
                AccountMode.ADD_SECURITY_QUESTION -> PickKbaFragment.newInstance(false)
            })
        }
    }

    private fun showFragment(fragment: Fragment) {
        // There is no addToBackStack, so each step swaps out the last one, and commit runs later
        // on the main thread.
        supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment).commit()
    }

    /**
     * Finishes whatever type the step names.
     */
    override fun navigateTo(type: ProfileFieldType) {
        finish()
    }

    override fun onConfirmPhone() = showFragment(ConfirmPhoneFragment.newInstance(true, false))

    override fun onMobileDone() = finish()

    override fun onKbaQuestionPicked(question: QuestionResponse) = showFragment(AnswerKbaFragment.newInstance(question))

    override fun onKbaDone() = finish()

    override fun onEmailDone() = finish()

    override fun onFactorStepCompleted() = finish()

    override fun onPasscodeDone() = finish()

    /**
     * The skip requests from the pairing interface do nothing here.
     */
    override fun showSkipStepDialog() {}

    override fun showSkipStepDialogFromMenu() {}

    override fun showSkipStepDialogForProfile(profileType: ProfileType) {}

    /**
     * In CONFIRM_PHONE mode the code screen is the first step, so back from it closes the
     * activity.
     */
    override fun onBackPressed() {
        // Back from an answer or a code leads to the step before it, as in the pairing flow.
        when (supportFragmentManager.findFragmentById(R.id.fragmentContainer)) {
            is AnswerKbaFragment -> showFragment(PickKbaFragment.newInstance(false))
            is ConfirmPhoneFragment ->
                if (mode == AccountMode.ADD_PHONE) showFragment(AddPhoneFragmentHost.newInstance(false)) else super.onBackPressed()
            else -> super.onBackPressed()
        }
    }
}
