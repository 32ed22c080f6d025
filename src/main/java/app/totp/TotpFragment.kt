package app.totp

import com.bravora.mfa.R
import com.soldenix.common.ui.PlainScreenFragment

class TotpFragment : PlainScreenFragment(R.string.totp_screen_title) {
    companion object {
        fun newInstance() = TotpFragment()
    }
}
