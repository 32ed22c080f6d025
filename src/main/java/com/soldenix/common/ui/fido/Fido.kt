/*
 * Holds two title-only FIDO screens, an activity and a home fragment, both titled
 * fido_screen_title.
 */
package com.soldenix.common.ui.fido

import com.bravora.mfa.R
import com.soldenix.common.ui.PlainScreenActivity
import com.soldenix.common.ui.PlainScreenFragment

class FidoActivity : PlainScreenActivity(R.string.fido_screen_title)

class FidoHomeFragment : PlainScreenFragment(R.string.fido_screen_title) {
    companion object {
        /**
         * It takes no arguments, because the title is fixed by the superclass call.
         */
        fun newInstance() = FidoHomeFragment()
    }
}
