/*
 * Runs the device check and handles the result in its callback by laying the warning fragment over
 * the activity's content view.
 */
package security

import androidx.appcompat.app.AppCompatActivity
import com.soldenix.common.ui.start.InvalidAppFragment
import integrity.DeviceIntegrityChecker
import integrity.DeviceIntegrityChecker.IntegrityResult

/** Checks the device and, for any result but DEVICE_OK, covers the screen with InvalidAppFragment. */
object IntegrityChecker {
    private val TAG = InvalidAppFragment::class.java.name

    fun check(activity: AppCompatActivity) {
        DeviceIntegrityChecker.checkDeviceIntegrity(activity) { result ->
            val manager = activity.supportFragmentManager
            // The tag lookup stops a repeated result from stacking a second overlay, and the
            // isStateSaved test avoids the exception commit throws after state is saved; such a
            // result is simply dropped.
            if (result != IntegrityResult.DEVICE_OK && manager.findFragmentByTag(TAG) == null && !manager.isStateSaved) {
                manager.beginTransaction().add(android.R.id.content, InvalidAppFragment.newInstance(result), TAG).commit()
            }
        }
    }
}
