/*
 * Collects an alternative email address, checks its format with a Saripaar Validator and sends it
 * through ApiService.requestSecureEmail inside the secure-request callback of request. The IME
 * Done action and the add button both call validator.validate(). Validation then reports back to
 * this fragment through onValidationSucceeded or onValidationFailed. The host activity, captured
 * in onAttach, decides what happens after success and on skip: with an accountFlow the fragment
 * moves to the next EMAIL step, otherwise it stays and shows the server message. Whether the skip
 * button appears comes from the view model, or from newInstance when the view model cannot be
 * read.
 */
package com.soldenix.common.ui.profile

import android.content.Context
import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.bravora.android.sdk.api.errors.ItsMeError
import com.bravora.android.sdk.api.models.request.UserProfileRequest
import com.bravora.mfa.R
import com.soldenix.common.DialogHelper
import com.soldenix.common.localization.LocalizedStrings
import com.soldenix.common.ui.BaseFragment
import com.soldenix.common.ui.fingerprint.request
import com.soldenix.common.ui.pair.AccountFlowListener
import com.soldenix.common.ui.pair.additional_pair.PairExtraTwoFactorActivity
import com.soldenix.common.ui.viewbinding.viewBinding
import com.mobsandgeeks.saripaar.QuickRule
import com.mobsandgeeks.saripaar.ValidationError
import com.mobsandgeeks.saripaar.Validator
import api.ApiService
import java.util.Locale
import logging.Logger
import databinding.AddEmailBinding
import integrity.ProfileFieldType
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import util.KeyboardUtils

class AddEmailFragment : BaseFragment(R.layout.fragment_add_email), Validator.ValidationListener {
    /**
     * Assigned only in onAttach. Whether it is null selects the branch taken after a successful
     * request and when skip is pressed.
     */
    var accountFlow: AccountFlowListener? = null
        private set
    private val binding: AddEmailBinding by viewBinding(AddEmailBinding::bind)

    /**
     * Null until the end of onViewCreated, which is why every caller uses a safe call.
     */
    private var validator: Validator? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Hosts implementing AccountFlowListener drive navigation. A PairExtraTwoFactorActivity host is
        // accepted without one and leaves accountFlow null. Any other host fails fast.
        if (context is AccountFlowListener) {
            this.accountFlow = context
        } else if (context !is PairExtraTwoFactorActivity) {
            throw RuntimeException("Activity " + context + " must implement OnAccountFlow")
        }
    }

    private fun setUIStrings() {
        binding.run {
            btnSkip.text = LocalizedStrings.string(getString(R.string.secondary_email_skip))
            tvAddAlternativeEmailAddress.text =
                LocalizedStrings.string(getString(R.string.secondary_email_add_alternative_email_address))
            editEmail.hint = LocalizedStrings.string(getString(R.string.secondary_email_email_address_hint))
            btnAddEmail.text = LocalizedStrings.string(getString(R.string.secondary_email_add))
        }
    }

    /**
     * Errors on an EditText go inline on that field; any other error goes through show(false,
     * message). A final show(false) runs in every case, including a null list.
     */
    override fun onValidationFailed(errors: MutableList<ValidationError>?) {
        if (errors != null) {
            for (error in errors) {
                val view = error.view
                val message = error.getCollatedErrorMessage(activity)
                if (view is EditText) {
                    view.error = message
                } else {
                    show(false, message)
                }
            }
            show(false)
        } else {
            show(false)
        }
    }

    override fun onValidationSucceeded() {
        val email = binding.editEmail.text.toString().lowercase(Locale.ROOT).trim()

        // The email is only sent from inside onSecureRequest, using the secureRequest that request
        // hands back.
        request(
            ItsMeError("-0017"),
            userProfileRequest = UserProfileRequest().apply { this.email = email },
            onSecureRequest = { secureRequest ->
                show(true)
                binding.btnAddEmail.isEnabled = false
                KeyboardUtils.hide(binding.editEmail)
                addDisposable(
                    ApiService.requestSecureEmail(secureRequest, email)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe { result ->
                            // After a failure, or with a PairExtraTwoFactorActivity host (no accountFlow: its
                            // step goes on once the email is verified), the answer shows and the button works again.
                            if (result.isSuccessful && accountFlow != null) {
                                accountFlow?.navigateTo(type = ProfileFieldType.EMAIL)
                            } else {
                                binding.btnAddEmail.isEnabled = true
                                show(false, if (result.isSuccessful) result.data()?.message else result.error?.message)
                            }
                        }
                )
            }
        )
    }

    private val viewModel by ViewModelDelegate(ProfileSettingsViewModel::class) { requireArguments() }
    private var showSkip: Boolean = false
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // requireArguments throws IllegalStateException when the fragment has no arguments, and
        // newInstance sets none. If this read fails that way, showSkip keeps the value newInstance
        // gave it.
        try {
            showSkip = viewModel.isShowSkip()
        } catch (ex: IllegalStateException) {
            Logger.d(ex, "Fragment Navigation not used")
        }

        setUIStrings()

        KeyboardUtils.show(binding.editEmail)

        // Done consumes the event and validates. Other actions return false, so the system handles
        // them as usual.
        binding.editEmail.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    validator?.validate()
                    return@setOnEditorActionListener true
                }
                else -> false
            }
        }
        if (showSkip) {
            binding.btnSkip.visibility = View.VISIBLE
            binding.btnSkip.setOnClickListener {
                KeyboardUtils.hide(binding.editEmail)
                // With no accountFlow the expression falls through to a confirmation dialog, and
                // its callback calls viewModel.skip().
                accountFlow?.navigateTo(type = ProfileFieldType.EMAIL)
                    ?: DialogHelper.createDialog(requireContext(), LocalizedStrings.string(R.string.pair_oob_extra_skip_this_step), LocalizedStrings.string(R.string.pair_oob_extra_confirm_two_factor_confirm_skip), LocalizedStrings.string(R.string.pair_oob_extra_skip), LocalizedStrings.string(R.string.pair_oob_extra_cancel)) {
                        viewModel.skip()
                    }.show()
            }
        } else {
            binding.btnSkip.visibility = View.GONE
        }

        binding.btnAddEmail.setOnClickListener {
            validator?.validate()
        }

        // init validator
        validator = Validator(this)

        val emailRule = object : QuickRule<EditText>(1) {
            override fun isValid(editText: EditText): Boolean {
                // matches() requires the whole text to fit the pattern, not just a substring.
                return Patterns.EMAIL_ADDRESS.matcher(editText.text.toString()).matches()
            }

            override fun getMessage(context: Context?): String {
                return LocalizedStrings.string(getString(R.string.secondary_email_error_invalid_email))
            }
        }

        validator?.put(binding.editEmail, emailRule)

        validator?.setValidationListener(this)
    }

    companion object {
        private val TAG = AddEmailFragment::class.java.name

        /**
         * Only sets showSkip directly. No arguments bundle is attached.
         */
        fun newInstance(showSkip: Boolean): AddEmailFragment {
            val fragment = AddEmailFragment()

            fragment.showSkip = showSkip

            return fragment
        }
    }
}
