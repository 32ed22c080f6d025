/*
 * A title-only screen titled settings_bottom_sheet_pair_url, whose newInstance takes no arguments.
 */
package com.soldenix.common.ui.pair

import com.bravora.mfa.R
import com.soldenix.common.ui.PlainScreenFragment

class PairUrlFragment : PlainScreenFragment(R.string.settings_bottom_sheet_pair_url) {
    companion object {
        fun newInstance() = PairUrlFragment()
    }
}
