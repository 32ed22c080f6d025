package app.accountsetting

import com.bravora.mfa.R
import com.soldenix.common.ui.PlainScreenFragment

class AccountSettingFragment : PlainScreenFragment(R.string.account_screen_title) {
    companion object {
        fun newInstance() = AccountSettingFragment()
    }
}
