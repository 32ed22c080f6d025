/*
 * Phone entry step: it checks the shape of the typed number, sends it through ApiService on io,
 * and handles the reply on the main thread with the overlay hidden. On success the host, cast to
 * PairFlowCallbacks, goes on to confirmation. The skip button casts the host to
 * PairProfileListener instead, so the host must implement both interfaces.
 */
package phone

import android.os.Bundle
import android.text.InputType
import android.util.Patterns
import android.view.View
import androidx.core.os.bundleOf
import api.ApiService
import com.bravora.mfa.R
import com.soldenix.common.localization.LocalizedStrings
import com.soldenix.common.model.ProfileType
import com.soldenix.common.ui.BaseFragment
import com.soldenix.common.ui.viewbinding.viewBinding
import databinding.FragmentPairStepBinding
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import pairing.PairFlowCallbacks
import profile.PairProfileListener

/** Sends the user's mobile number to the server, which texts a code; the host then shows the code screen. */
class AddPhoneFragmentHost : BaseFragment(R.layout.fragment_pair_step) {
    private val binding by viewBinding(FragmentPairStepBinding::bind)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.stepTitle.text = LocalizedStrings.string(getString(R.string.pair_phone_add_title))
        binding.stepInput.hint = LocalizedStrings.string(getString(R.string.pair_phone_number_hint))
        // The phone input type brings up the dial-pad keyboard.
        binding.stepInput.inputType = InputType.TYPE_CLASS_PHONE
        binding.btnStepSubmit.text = LocalizedStrings.string(getString(R.string.pair_phone_send_code))
        binding.btnStepSkip.text = LocalizedStrings.string(getString(R.string.pair_oob_extra_skip))
        // Skip is offered only when newInstance was given true; without the argument, getBoolean
        // reads false.
        binding.btnStepSkip.visibility = if (requireArguments().getBoolean(ARG_SHOW_SKIP)) View.VISIBLE else View.GONE
        binding.btnStepSkip.setOnClickListener {
            (requireActivity() as PairProfileListener).showSkipStepDialogForProfile(ProfileType.PHONE)
        }
        binding.btnStepSubmit.setOnClickListener {
            val number = binding.stepInput.text.toString().trim()
            // Patterns.PHONE checks only the shape, digits with an optional +, spaces, dashes or
            // brackets: "+1 555 0100" passes, while "abc" shows the error and sends nothing.
            if (!Patterns.PHONE.matcher(number).matches()) {
                binding.stepInput.error = LocalizedStrings.string(getString(R.string.pair_phone_invalid))
                return@setOnClickListener
            }
            show(true)
            addDisposable(
                ApiService.addPhoneNumber(number)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe { result ->
                        show(false)
                        // Success passes nothing to the host; it only tells it to move to the code
                        // screen.
                        if (result.isSuccessful()) (requireActivity() as PairFlowCallbacks).onConfirmPhone()
                        else showMessage(result.error?.message ?: "")
                    }
            )
        }
    }

    companion object {
        private const val ARG_SHOW_SKIP = "ARG_SHOW_SKIP"

        /**
         * The skip flag is the only argument, stored in a bundle so it survives recreation.
         */
        fun newInstance(showSkip: Boolean) = AddPhoneFragmentHost().apply { arguments = bundleOf(ARG_SHOW_SKIP to showSkip) }
    }
}
