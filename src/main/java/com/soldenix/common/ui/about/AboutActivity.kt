/*
 * A title-only activity showing the settings_about_acceptto string.
 */
package com.soldenix.common.ui.about

import com.bravora.mfa.R
import com.soldenix.common.ui.PlainScreenActivity

class AboutActivity : PlainScreenActivity(R.string.settings_about_acceptto)
