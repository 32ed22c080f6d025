/*
 * Two help activities that differ only in type; both show just the settings_help title.
 */
package com.soldenix.common.ui.help

import com.bravora.mfa.R
import com.soldenix.common.ui.PlainScreenActivity

class HelpJpmcActivity : PlainScreenActivity(R.string.settings_help)

class HelpWebViewActivity : PlainScreenActivity(R.string.settings_help)
