package app.devices

import com.bravora.mfa.R
import com.soldenix.common.ui.PlainScreenFragment

class DevicesFragment : PlainScreenFragment(R.string.devices_screen_title) {
    companion object {
        fun newInstance() = DevicesFragment()
    }
}
