/*
 * Two title-only detail screens whose newInstance packs their inputs into arguments; the plain
 * screen itself reads none of them.
 */
package com.soldenix.common.ui.transaction

import androidx.core.os.bundleOf
import com.bravora.mfa.R
import com.soldenix.common.ui.PlainScreenFragment

class ApplicationDetailFragment : PlainScreenFragment(R.string.dashboard_screen_title) {
    companion object {
        /**
         * Titled with dashboard_screen_title, and a null applicationId is stored as null.
         */
        fun newInstance(applicationId: String?, isSearch: Boolean) =
            ApplicationDetailFragment().apply { arguments = bundleOf("ARG_APPLICATION_ID" to applicationId, "ARG_IS_SEARCH" to isSearch) }
    }
}

class TransactionDetailFragment : PlainScreenFragment(R.string.mfa_transaction_screen_title) {
    companion object {
        fun newInstance(first: String, second: String) =
            TransactionDetailFragment().apply { arguments = bundleOf("ARG_FIRST" to first, "ARG_SECOND" to second) }
    }
}
