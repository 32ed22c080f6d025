/*
 * A title-only activity showing the settings_policies string.
 */
package com.soldenix.common.ui.policies

import com.bravora.mfa.R
import com.soldenix.common.ui.PlainScreenActivity

class PoliciesActivity : PlainScreenActivity(R.string.settings_policies)
