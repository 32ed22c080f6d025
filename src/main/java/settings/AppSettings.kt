/*
 * Read-only views over stored settings. The flags come from PreferenceStore or raw preferences,
 * and location comes from the current account and the permission check.
 */
package settings

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import api.ApiService
import com.soldenix.common.ItsMeApplication
import location.LocationTracker
import prefs2.PreferenceStore
import prefs2.SharedPrefsStore

/** The settings the push receiver reads, from the app's preferences. */
object AppSettings {

    fun isSplashMode() = SharedPrefsStore.getBoolean("PREF_SPLASH_MODE", false)

    fun isSoundEnabled() = PreferenceStore.isInAppSound

    fun isVibrationEnabled() = PreferenceStore.isInAppVibrate

    /**
     * True only with vibration on and sound off; e.g. both on gives false.
     */
    fun isVibrationOnly() = PreferenceStore.isInAppVibrate && !PreferenceStore.isInAppSound

    /** Location is on when the current account has tracking switched on (server side and opt-in). */
    fun locationSettings() = LocationSettings(ApiService.currentAccount()?.let { LocationTracker.isTrackingEnabled(it) } == true)

    /**
     * Checks fine location only, so a coarse-only grant reads as false.
     */
    fun hasLocationPermission() = ContextCompat.checkSelfPermission(ItsMeApplication.instance,
        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /**
     * Wraps the flag computed by locationSettings; it is fixed at creation.
     */
    class LocationSettings(private val enabled: Boolean) {
        fun isEnabled() = enabled
    }
}
