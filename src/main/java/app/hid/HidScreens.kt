package app.hid

import com.bravora.mfa.R
import com.soldenix.common.ui.PlainScreenFragment

class HidFragment : PlainScreenFragment(R.string.hid_screen_title) {
    companion object {
        fun newInstance() = HidFragment()
    }
}

class HidRegisterFragment : PlainScreenFragment(R.string.hid_screen_title_register) {
    companion object {
        fun newInstance() = HidRegisterFragment()
    }
}

class HidAuditFragment : PlainScreenFragment(R.string.hid_screen_title_audit) {
    companion object {
        fun newInstance() = HidAuditFragment()
    }
}
