package app.applications

import com.bravora.mfa.R
import com.soldenix.common.ui.PlainScreenFragment

class ApplicationsFragment : PlainScreenFragment(R.string.applications_screen_title) {
    companion object {
        fun newInstance() = ApplicationsFragment()
    }
}
