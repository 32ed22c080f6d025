/*
 * Answer step of the security-question setup: the question comes in as a parcelable argument and
 * its text becomes the title. The submit button sends the trimmed answer through ApiService. The
 * reply is handled on the main thread, where the overlay is hidden and either the host, cast to
 * PairFlowCallbacks, moves on or the server's message is shown.
 */
package kba

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import api.ApiService
import com.bravora.android.sdk.api.models.response.QuestionResponse
import com.bravora.mfa.R
import com.soldenix.common.localization.LocalizedStrings
import com.soldenix.common.ui.BaseFragment
import com.soldenix.common.ui.viewbinding.viewBinding
import databinding.FragmentPairStepBinding
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import pairing.PairFlowCallbacks

/** Shows the picked security question and sends the user's answer; the host hears onKbaDone. */
class AnswerKbaFragment : BaseFragment(R.layout.fragment_pair_step) {
    private val binding by viewBinding(FragmentPairStepBinding::bind)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The !! fails at once if the fragment was not made through newInstance, which always puts
        // the question in.
        val question = requireArguments().getParcelable<QuestionResponse>(ARG_QUESTION)!!
        binding.stepTitle.text = question.question
        binding.stepInput.hint = LocalizedStrings.string(getString(R.string.pair_kba_answer_hint))
        binding.btnStepSubmit.text = LocalizedStrings.string(getString(R.string.pair_kba_answer_save))
        binding.btnStepSubmit.setOnClickListener {
            val answer = binding.stepInput.text.toString().trim()
            // A blank answer, e.g. "  " trimmed to "", never reaches the server; the field shows
            // the error instead.
            if (answer.isEmpty()) {
                binding.stepInput.error = LocalizedStrings.string(getString(R.string.pair_kba_answer_empty))
                return@setOnClickListener
            }
            show(true)
            // subscribeOn puts the request on the io scheduler wherever it sits in the chain, and
            // observeOn brings the reply back to the main thread for the views.
            addDisposable(
                ApiService.answerSecurityQuestion(question, answer)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe { result ->
                        show(false)
                        if (result.isSuccessful()) (requireActivity() as PairFlowCallbacks).onKbaDone()
                        else showMessage(result.error?.message ?: "")
                    }
            )
        }
    }

    companion object {
        private const val ARG_QUESTION = "ARG_QUESTION"

        /**
         * The question travels as a parcelable in the arguments, so it survives the fragment being
         * recreated.
         */
        fun newInstance(question: QuestionResponse) = AnswerKbaFragment().apply { arguments = bundleOf(ARG_QUESTION to question) }
    }
}
