/*
 * Provides the navigation action from settings to profile, built from the action id alone with no
 * arguments.
 */
package com.soldenix.common.ui.settings

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.bravora.mfa.R

class SettingsFragmentDirections private constructor() {
    companion object {
        fun actionSettingsToProfile(): NavDirections = ActionOnlyNavDirections(R.id.action_settings_to_profile)
    }
}
