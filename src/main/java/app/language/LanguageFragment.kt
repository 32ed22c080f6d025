package app.language

import com.bravora.mfa.R
import com.soldenix.common.ui.PlainScreenFragment

class LanguageFragment : PlainScreenFragment(R.string.language_screen_title) {
    companion object {
        fun newInstance() = LanguageFragment()
    }
}
