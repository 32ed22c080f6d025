/*
 * First step of the security-question setup: once the view exists, it asks the server for the
 * questions and adds one button per question to the list. A tap passes that question to the host,
 * cast to PairFlowCallbacks. A skip button, shown only when the argument asks for it, opens the
 * host's skip dialog.
 */
package kba

import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.core.os.bundleOf
import api.ApiService
import com.bravora.mfa.R
import com.soldenix.common.localization.LocalizedStrings
import com.soldenix.common.ui.BaseFragment
import com.soldenix.common.ui.viewbinding.viewBinding
import databinding.FragmentPickKbaBinding
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import pairing.PairFlowCallbacks

/** Lists the security questions the server offers; a tap hands the question to the host. */
class PickKbaFragment : BaseFragment(R.layout.fragment_pick_kba) {
    private val binding by viewBinding(FragmentPickKbaBinding::bind)
    /**
     * Read on each use, so it casts whatever activity is current; a host without PairFlowCallbacks
     * throws ClassCastException.
     */
    private val host get() = requireActivity() as PairFlowCallbacks

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.stepTitle.text = LocalizedStrings.string(getString(R.string.pair_kba_pick_title))
        binding.btnStepSkip.text = LocalizedStrings.string(getString(R.string.pair_oob_extra_skip))
        binding.btnStepSkip.visibility = if (requireArguments().getBoolean(ARG_SHOW_SKIP)) View.VISIBLE else View.GONE
        binding.btnStepSkip.setOnClickListener { host.showSkipStepDialog() }
        show(true)
        addDisposable(
            ApiService.securityQuestions()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe { result ->
                    show(false)
                    // On failure no button is added and only the server's message is shown, or an
                    // empty one when the error has none.
                    if (!result.isSuccessful()) {
                        showMessage(result.error?.message ?: "")
                        return@subscribe
                    }
                    // Buttons are built in code in the server's order, with isAllCaps off so each
                    // question keeps its own casing.
                    result.data().forEach { question ->
                        binding.questionList.addView(Button(requireContext()).apply {
                            text = question.question
                            isAllCaps = false
                            setOnClickListener { host.onKbaQuestionPicked(question) }
                        })
                    }
                }
        )
    }

    companion object {
        private const val ARG_SHOW_SKIP = "ARG_SHOW_SKIP"

        fun newInstance(showSkip: Boolean) = PickKbaFragment().apply { arguments = bundleOf(ARG_SHOW_SKIP to showSkip) }
    }
}
