/*
 * Applies one opt-out flag to the current account's anonymised preference and to sensor, location
 * and Wi-Fi anonymisation.
 */
package privacy

import behavioural.BehaviouralDataManager
import prefs2.PreferenceStore

object PrivacyController {

    fun applyPrivacy(optedOut: Boolean) {
        PreferenceStore.setMiranaAnonymised(optedOut)

        BehaviouralDataManager.apply {
            setSensorsAnonymised(optedOut)
            setLocationsAnonymised(optedOut)
            setWifiAnonymised(optedOut)
        }
    }
}
