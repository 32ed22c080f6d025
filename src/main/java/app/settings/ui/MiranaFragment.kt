package app.settings.ui

import com.bravora.mfa.R
import com.soldenix.common.ui.PlainScreenFragment

class MiranaFragment : PlainScreenFragment(R.string.mirana_screen_title) {
    companion object {
        fun newInstance() = MiranaFragment()
    }
}
