/*
 * Wakes the screen and sets aside the keyguard, each through its own system service; the two calls
 * do not depend on each other.
 */
package device

import android.app.KeyguardManager
import android.content.Context
import android.os.PowerManager

/** Turns the screen on and lifts the keyguard so an approval screen shows at once. */
object DeviceWaker {

    @Suppress("DEPRECATION")
    fun wakeUpScreen(context: Context) {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, and the lock frees
        // itself after 10,000 ms, so nothing keeps a reference to release it.
        powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, "itsme:push")
            .acquire(10_000)
    }

    @Suppress("DEPRECATION")
    fun unlockScreen(context: Context) {
        val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        keyguardManager.newKeyguardLock("itsme:push").disableKeyguard()
    }
}
