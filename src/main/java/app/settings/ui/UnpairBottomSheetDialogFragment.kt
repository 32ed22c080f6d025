/*
 * Shows a bottom sheet that asks the user to confirm unpairing, with a plain unpair button and a
 * full unpair-and-delete link, and reports the choice to an UnpairListener set by the host. Each
 * click dismisses the sheet before notifying, and with no listener set a click only closes it.
 * While the view exists, a database subscription on the account count decides whether the
 * full-unpair link is visible; it is disposed when the view is destroyed.
 */
package app.settings.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import base.BaseBottomSheetDialogFragment
import com.bravora.mfa.R
import com.soldenix.common.BuildFlavor
import com.soldenix.common.database.Database
import com.soldenix.common.localization.LocalizedStrings.string
import api.ApiService
import databinding.FragmentUnpairBinding
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import prefs2.PreferenceStore

class UnpairBottomSheetDialogFragment : BaseBottomSheetDialogFragment() {

    private var listener: UnpairListener? = null

    private var accountCountSubscription: Disposable? = null

    private var _binding: FragmentUnpairBinding? = null
    /**
     * Throws if read before onCreateView sets the backing field.
     */
    private val binding get() = _binding!!


    fun setListener(listener: UnpairListener?) {
        this.listener = listener
    }

    private fun FragmentUnpairBinding.setUIStrings() {
        textTitle.text = getString(R.string.settings_dialog_unpair).string()

        textMessage.text = getString(
            R.string.settings_dialog_are_you_sure_you_want_to_unpair_your_device_you_will_no_longer_be_able_to_use_it_for_it_sme_authentication
        ).string()

        buttonUnpair.text = getString(R.string.settings_bottom_sheet_btn_unpair).string()
        textFullUnpair.text = getString(R.string.settings_dialog_unpair_and_delete_all_data).string()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentUnpairBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onPause() {
        super.onPause()
        unsubscribe()
    }

    override fun onDestroyView() {
        // Stops account-count updates so the callback doesn't touch views after they're gone.
        accountCountSubscription?.dispose()
        super.onDestroyView()
    }

    @SuppressLint("CheckResult")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        with(binding) {
            setUIStrings()

            // Visibility is recomputed on every account count the database emits, so the
            // full-unpair row follows later account changes while the sheet's view lives.
            val fullUnpairVisibilityAction = FullUnpairVisibilityAction()
            accountCountSubscription = Database.observeAccountCount()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe { accountCount ->
                    fullUnpairVisibilityAction.updateFullUnpairVisibility(accountCount)
                }

            // Missing arguments count as false, so the unpair button shows unless newInstance was
            // given true.
            val hideUnpair = arguments?.getBoolean("hide_unpair_option") ?: false
            if (hideUnpair) {
                buttonUnpair.visibility = View.GONE
            } else {
                buttonUnpair.setOnClickListener(::onUnpairClicked)
            }
            textFullUnpair.setOnClickListener(::onFullUnpairClicked)
        }
    }

    private fun onUnpairClicked(view: View) {
        dismiss()
        // On lite builds the plain button reports a full unpair, matching the full-unpair link
        // that is hidden there.
        if (BuildFlavor.isLite()) {
            listener?.onFullUnpair()
        } else {
            listener?.onUnpair()
        }
    }

    private fun onFullUnpairClicked(view: View) {
        dismiss()
        listener?.onFullUnpair()
    }

    private inner class FullUnpairVisibilityAction : (Int) -> Unit {
        override fun invoke(accountCount: Int) {
            updateFullUnpairVisibility(accountCount)
        }

        fun updateFullUnpairVisibility(accountCount: Int) {
            with(binding) {
                // First match wins: lite builds always hide the link; otherwise any account (count
                // 1 or more) shows it, and with zero accounts it shows only when the current
                // account has FIDO enabled and FIDO is activated locally, e.g. count 0 with no
                // current account gives GONE.
                textFullUnpair.visibility = when {
                    BuildFlavor.isLite() -> View.GONE
                    accountCount > 0 -> View.VISIBLE
                    ApiService.currentAccount()?.userSettings()?.isEnableFido == true && PreferenceStore.instance.isFidoActivated -> View.VISIBLE
                    else -> View.GONE
                }
            }
        }
    }

    companion object {
        private val TAG = UnpairBottomSheetDialogFragment::class.java.name

        /**
         * The flag goes into arguments so it survives fragment recreation by the system.
         */
        fun newInstance(hideUnpairOption: Boolean): UnpairBottomSheetDialogFragment {
            val fragment = UnpairBottomSheetDialogFragment()
            val args = Bundle()
            args.putBoolean("hide_unpair_option", hideUnpairOption)
            fragment.arguments = args
            return fragment
        }
    }
}
