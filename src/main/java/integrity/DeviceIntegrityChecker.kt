/*
 * Runs two root checks in a fixed order and reports the outcome through the callback,
 * synchronously and exactly once per call. The CommonUtils check runs first, and if it flags the
 * device the second check is skipped. Either tamper finding stores 0 as the last attestation
 * timestamp before the callback receives DEVICE_TAMPERED. When both checks pass, the result is
 * DEVICE_OK.
 */
package integrity

import androidx.appcompat.app.AppCompatActivity
import com.soldenix.common.ItsMeApplication
import logging.AppLog
import prefs2.PreferenceStore
import rootcheck.RootDetector
import utils.CommonUtils

object DeviceIntegrityChecker {

    enum class IntegrityResult {
        RETRY,
        DEVICE_TAMPERED,
        PLAY_INTEGRITY_CHECK_FAILED,
        DEVICE_OK,
        GOOGLE_PLAY_SERVICES_MISSING,
        DEVICE_CLOCK_BACK_IN_TIME,
        SECRET_KEY_NOT_HARDWARE_BACKED,
    }


    fun checkDeviceIntegrity(activity: AppCompatActivity, callback: (integrityResult: IntegrityResult) -> Unit) {

        val commonUtilsRootResult = checkCommonUtilsRoot()

        if (commonUtilsRootResult == IntegrityResult.DEVICE_TAMPERED) {
            PreferenceStore.setLastAttestationTimestamp(0)
            callback.invoke(IntegrityResult.DEVICE_TAMPERED)
            return
        }

        // Reached only when the first check passed, so a device flagged by both checks is logged
        // once, by CommonUtils.
        val rootBeerResult = checkRootBeer()
        if (rootBeerResult == IntegrityResult.DEVICE_TAMPERED) {
            PreferenceStore.setLastAttestationTimestamp(0)
            callback.invoke(IntegrityResult.DEVICE_TAMPERED)
            return
        }

        callback.invoke(IntegrityResult.DEVICE_OK)
    }


    private fun checkCommonUtilsRoot(): IntegrityResult {
        return if (CommonUtils.isDeviceRooted()) {
            AppLog.e("ROOT DETECTION - from CommonUtils")
            IntegrityResult.DEVICE_TAMPERED
        } else {
            IntegrityResult.DEVICE_OK
        }
    }

    private fun checkRootBeer(): IntegrityResult {
        // Every detection result other than NO_ROOT_DETECTED counts as tampering, and its enum
        // name is logged.
        return RootDetector(ItsMeApplication.instance.applicationContext).detect().let {
            when (it) {
                RootDetector.Check.DetectionResult.NO_ROOT_DETECTED -> {
                    IntegrityResult.DEVICE_OK
                }
                else -> {
                    AppLog.e("ROOT DETECTION - from RootBeer - ${it.name}")
                    IntegrityResult.DEVICE_TAMPERED
                }
            }
        }

    }
}
