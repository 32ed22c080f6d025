/*
 * Reads KeyguardManager.isDeviceSecure from the given context on each call and caches nothing.
 */
package security

import android.app.KeyguardManager
import android.content.Context

object DeviceSecurity {
    /** True when the device has a PIN, pattern or password lock. */
    fun isDeviceSecure(context: Context) = (context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isDeviceSecure
}
