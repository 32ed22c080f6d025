package com.soldenix.common.ui.start

import com.bravora.mfa.R
import com.soldenix.common.ui.PlainScreenActivity

/** The first screen of a device with no account set up yet. */
class StartActivity : PlainScreenActivity(R.string.start_screen_title)
