package app.vault

import com.bravora.mfa.R
import com.soldenix.common.ui.PlainScreenFragment

class VaultFragment : PlainScreenFragment(R.string.vault_screen_title) {
    companion object {
        fun newInstance() = VaultFragment()
    }
}
