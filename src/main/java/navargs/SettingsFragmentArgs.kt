/*
 * Reads the flag from a navigation bundle; a missing key gives false, the default of
 * Bundle.getBoolean.
 */
package navargs

import android.os.Bundle
import androidx.navigation.NavArgs

/** The settings destination's argument in the basic mode graph (res/navigation/basic_mode_graph.xml). */
data class SettingsFragmentArgs(val isBasicModeActive: Boolean) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = SettingsFragmentArgs(bundle.getBoolean("isBasicModeActive"))
    }
}
