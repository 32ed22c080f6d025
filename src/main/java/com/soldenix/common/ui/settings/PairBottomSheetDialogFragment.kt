/*
 * Shows a bottom sheet with a QR option and a URL option, both labelled with localized strings,
 * and reports the user's choice to a caller-supplied Listener. The listener is attached through
 * newInstance or setListener before the sheet is shown. Each button first dismisses the sheet and
 * then calls the matching Listener method, and the sheet also calls dismissOnPause whenever it
 * pauses.
 */
package com.soldenix.common.ui.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bravora.mfa.R
import com.soldenix.common.localization.LocalizedStrings
import databinding.PairBottomSheetBinding
import bottomsheet.BottomSheetFragment

class PairBottomSheetDialogFragment : BottomSheetFragment() {

    companion object {
        private val TAG = PairBottomSheetDialogFragment::class.java.name

        fun newInstance(callback: Listener): PairBottomSheetDialogFragment {
            return PairBottomSheetDialogFragment().apply {
                setListener(callback)
            }
        }
    }

    interface Listener {

        fun onQrSelected()

        fun onUrlSelected()
    }

    private var listener: Listener? = null

    private lateinit var viewBinding: PairBottomSheetBinding

    /**
     * The sheet is dismissed before the listener is told, so the listener's follow-up runs with
     * the sheet already closing; with a null listener a click only closes the sheet.
     */
    private fun onQrClicked(view: View) {
        dismissSheet()
        listener?.onQrSelected()
    }

    private fun onUrlClicked(view: View) {
        dismissSheet()
        listener?.onUrlSelected()
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // viewBinding is assigned here, so it must not be read before onCreateView has run;
        // onViewCreated relies on this order.
        viewBinding = PairBottomSheetBinding.inflate(inflater, container, false)
        return viewBinding.root
    }

    override fun onPause() {
        super.onPause()
        dismissOnPause()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewBinding.title.text = LocalizedStrings.string(getString(R.string.settings_bottom_sheet_title))
        with(viewBinding.qr) {
            // Only the QR label is upper-cased; the URL label keeps the casing of its localized
            // string.
            text = LocalizedStrings.string(getString(R.string.settings_bottom_sheet_pair_qr)).uppercase()
            setOnClickListener { onQrClicked(it) }
        }
        with(viewBinding.url) {
            text = LocalizedStrings.string(getString(R.string.settings_bottom_sheet_pair_url))
            setOnClickListener { onUrlClicked(it) }
        }
    }
}
