/*
 * Phone confirmation step: the user types the texted code, which is trimmed, checked for emptiness
 * and sent through ApiService on io, with the reply handled on the main thread. Success tells the
 * host, cast to PairFlowCallbacks, that the mobile step is done, and failure shows the server's
 * message. Skip casts the host to PairProfileListener, so the host must implement both interfaces.
 */
package phone

import android.os.Bundle
import android.text.InputType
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

/** Sends the code the server texted to the new number; on success the host hears onMobileDone. */
class ConfirmPhoneFragment : BaseFragment(R.layout.fragment_pair_step) {
    private val binding by viewBinding(FragmentPairStepBinding::bind)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.stepTitle.text = LocalizedStrings.string(getString(R.string.pair_phone_confirm_title))
        binding.stepInput.hint = LocalizedStrings.string(getString(R.string.pair_phone_code_hint))
        // The numeric keyboard suits a digit code; the length is not limited here.
        binding.stepInput.inputType = InputType.TYPE_CLASS_NUMBER
        binding.btnStepSubmit.text = LocalizedStrings.string(getString(R.string.pair_phone_confirm))
        binding.btnStepSkip.text = LocalizedStrings.string(getString(R.string.pair_oob_extra_skip))
        // Same skip rule as the entry step: the button shows only when newInstance was given true.
        binding.btnStepSkip.visibility = if (requireArguments().getBoolean(ARG_SHOW_SKIP)) View.VISIBLE else View.GONE
        binding.btnStepSkip.setOnClickListener {
            (requireActivity() as PairProfileListener).showSkipStepDialogForProfile(ProfileType.PHONE)
        }
        binding.btnStepSubmit.setOnClickListener {
            val code = binding.stepInput.text.toString().trim()
            // Only empty input is stopped here. A wrong code is left for the server to refuse, and
            // its message is then shown.
            if (code.isEmpty()) {
                binding.stepInput.error = LocalizedStrings.string(getString(R.string.pair_phone_code_empty))
                return@setOnClickListener
            }
            show(true)
            addDisposable(
                ApiService.confirmPhoneNumber(code)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe { result ->
                        show(false)
                        // The overlay is hidden on every reply, before either branch runs.
                        if (result.isSuccessful()) (requireActivity() as PairFlowCallbacks).onMobileDone()
                        else showMessage(result.error?.message ?: "")
                    }
            )
        }
    }

    companion object {
        private const val ARG_SHOW_SKIP = "ARG_SHOW_SKIP"

        /** fromProfile is true from the profile (AccountActivity), false in the pair flow; nothing reads it. */
        fun newInstance(@Suppress("UNUSED_PARAMETER") fromProfile: Boolean, showSkip: Boolean) =
            ConfirmPhoneFragment().apply { arguments = bundleOf(ARG_SHOW_SKIP to showSkip) }
    }
}
