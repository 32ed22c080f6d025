package app.helpdesk

import com.bravora.mfa.R
import com.soldenix.common.ui.PlainScreenFragment

class HelpDeskFragment : PlainScreenFragment(R.string.helpdesk_screen_title) {
    companion object {
        fun newInstance() = HelpDeskFragment()
    }
}
