/*
 * Opens PasscodeActivity with the intent extras that other screens pass, and checks each mode. The
 * modes are create and confirm, mismatch, removal with lockout after wrong tries, change, the
 * fast-lock shortcut, biometric unlock and disabled back. Digits are typed by clicking keypad
 * buttons found through keys, and the prompt text is read after each step. A mismatch or wrong
 * code starts a shake, and the prompt moves on only once endShake lets the main looper finish it.
 */
package com.soldenix.common.ui.lock

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.content.pm.ShortcutManager
import android.os.Looper
import android.widget.TextView
import com.bravora.mfa.R
import com.soldenix.common.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast
import prefs2.PreferenceStore
import shortcuts.FeatureToggles
import testsupport.TestKeyStore

/** PasscodeActivity opened with the intents QuickAccessFragment and the FAST_LOCK shortcut use. */
@RunWith(RobolectricTestRunner::class)
class PasscodeActivityTest {
    /**
     * The array index is the digit, so keys[3] is the id of the key for 3. The order must follow
     * digits 0 to 9.
     */
    private val keys = intArrayOf(R.id.key0, R.id.key1, R.id.key2, R.id.key3, R.id.key4, R.id.key5, R.id.key6, R.id.key7, R.id.key8, R.id.key9)
    private val context get() = RuntimeEnvironment.getApplication()

    private fun open(vararg extras: Pair<String, Any>): Activity {
        val intent = Intent(context, PasscodeActivity::class.java)
        // Only Int and Boolean values are supported. Any other type fails the cast to Boolean.
        extras.forEach { (k, v) -> if (v is Int) intent.putExtra(k, v) else intent.putExtra(k, v as Boolean) }
        return open(intent)
    }

    private fun open(intent: Intent): Activity = Robolectric.buildActivity(PasscodeActivity::class.java, intent).setup().get()

    private fun Activity.type(digits: String) {
        // it - '0' turns a digit character into its index. For example, '7' minus '0' gives 7.
        digits.forEach { findViewById<android.view.View>(keys[it - '0']).performClick() }
    }

    private val Activity.prompt get() = findViewById<TextView>(R.id.lockPrompt).text.toString()

    /** Runs the shake to its end, as the main looper draws its frames. */
    private fun endShake() = shadowOf(Looper.getMainLooper()).idle()

    private fun Activity.result() = shadowOf(this).resultCode

    @Test
    fun createThenConfirmStoresPasscode() {
        val activity = open("ARG_SHOW_ENABLE_FINGERPRINT_DIALOG" to false, "ARG_SHOW_SKIP_BTN" to false)
        assertEquals("Please create your passcode", activity.prompt)
        activity.type("1234")
        assertEquals("Please confirm passcode", activity.prompt)
        activity.type("1234")
        // A matching second entry stores the passcode and finishes with RESULT_OK.
        assertEquals("1234", PreferenceStore.getPasscode())
        assertEquals(Activity.RESULT_OK, activity.result())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun mismatchShakesAndStartsOver() {
        val activity = open("ARG_SHOW_ENABLE_FINGERPRINT_DIALOG" to false)
        activity.type("1234")
        activity.type("4321")
        // The prompt changes right away on a mismatch, and nothing is stored until a new pair
        // matches.
        assertEquals("Passcodes do not match", activity.prompt)
        assertNull(PreferenceStore.getPasscode())
        endShake()
        assertEquals("Please create your passcode", activity.prompt)
        activity.type("5555")
        activity.type("5555")
        assertEquals("5555", PreferenceStore.getPasscode())
    }

    @Test
    fun wrongPasscodeCountsAttemptsThenLocksOut() {
        PreferenceStore.setPasscode("2468")
        val activity = open("ARG_REMOVE_PASSCODE" to true)
        // Four wrong entries, each followed by its shake, raise the count to 4 without setting a
        // lockout time.
        repeat(4) { activity.type("1111"); endShake() }
        assertEquals(4, PreferenceStore.getPasscodeBruteForceAttempts())
        assertEquals(0L, PreferenceStore.getPasscodeBruteForceDisabledUntil())
        // The fifth wrong try sets the lockout end in the future and turns the prompt into a
        // countdown that starts at minute 00.
        activity.type("1111")
        endShake()
        assertTrue(PreferenceStore.getPasscodeBruteForceDisabledUntil() > System.currentTimeMillis())
        assertTrue(activity.prompt, activity.prompt.startsWith("Too many attempts, please wait\n00:"))
        activity.type("2468") // ignored while locked out
        assertEquals("2468", PreferenceStore.getPasscode())
        assertFalse(activity.isFinishing)

        // a longer lockout counts down minutes and the seconds within the minute
        PreferenceStore.setPasscodeBruteForceDisabledUntil(System.currentTimeMillis() + 245_500)
        // The new activity reads the stored lockout time when it opens, so it starts locked
        // without any wrong tries.
        val later = open("ARG_REMOVE_PASSCODE" to true)
        endShake()
        assertTrue(later.prompt, later.prompt.matches(Regex("Too many attempts, please wait\\n04:0[45]")))
    }

    @Test
    fun removeWithStoredPasscodeClearsIt() {
        PreferenceStore.setPasscode("2468")
        val activity = open("ARG_REMOVE_PASSCODE" to true)
        assertEquals("Please enter your passcode", activity.prompt)
        activity.type("2468")
        // Removal is checked with isNullOrBlank because the cleared value may be either null or
        // empty.
        assertTrue(PreferenceStore.getPasscode().isNullOrBlank())
        assertEquals(Activity.RESULT_OK, activity.result())
    }

    @Test
    fun changeAsksCurrentThenNewTwice() {
        PreferenceStore.setPasscode("2468")
        // PASSCODE_LENGTH 6 makes the new code six digits long, while the current one is still
        // entered as four digits.
        val activity = open("ARG_CHANGE_PASSCODE" to true, "PASSCODE_LENGTH" to 6)
        assertEquals("Please enter your current passcode", activity.prompt)
        activity.type("2468")
        assertEquals("Please enter your new passcode", activity.prompt)
        activity.type("135790")
        assertEquals("Please confirm new passcode", activity.prompt)
        activity.type("135790")
        assertEquals("135790", PreferenceStore.getPasscode())
        assertEquals(Activity.RESULT_OK, activity.result())
    }

    @Test
    fun fastLockShortcutLocksUntilUnlocked() {
        PreferenceStore.setPasscode("2468")
        val shortcuts = context.getSystemService(ShortcutManager::class.java)
        // addShortcut registers the dynamic shortcuts. FAST_LOCK's intent is then used the way a
        // launcher would use it, and removeShortcut at the end leaves none behind.
        FeatureToggles.addShortcut(context)
        val shortcut = shortcuts.dynamicShortcuts.single { it.id == "FAST_LOCK" }

        val activity = open(shortcut.intent!!)
        // Opening through the shortcut locks the account and shows a toast. The right passcode
        // clears the lock and starts MainActivity.
        assertTrue(PreferenceStore.isLockAccount)
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("is locked"))
        activity.type("2468")
        assertFalse(PreferenceStore.isLockAccount)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        FeatureToggles.removeShortcut(context, "FAST_LOCK")
        assertTrue(shortcuts.dynamicShortcuts.isEmpty())
    }

    @Test
    fun unlockWithBiometricsOnShowsThePromptAndARecognisedFingerUnlocks() {
        PreferenceStore.setPasscode("2468")
        // Biometric unlock needs fingerprint use turned on, a secure keyguard and the test key
        // store. The key store is removed in finally so other tests never see it.
        PreferenceStore.instance.setUserFingerprint(true)
        shadowOf(context.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        TestKeyStore.install()
        try {
            val activity = open("ARG_UNLOCK_PASSCODE" to true)
            shadowOf(Looper.getMainLooper()).idle()
            assertFalse(activity.isFinishing)
            // The prompt is shown after the idle. A successful simulated authentication returns
            // RESULT_OK without any digits being typed.
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(Activity.RESULT_OK, activity.result())
            assertTrue(activity.isFinishing)
        } finally {
            TestKeyStore.remove()
        }
    }

    @Test
    fun backIsIgnoredWhenDisabled() {
        val activity = open("ARG_DISABLE_ON_BACK_PRESSED" to true)
        // With back disabled, onBackPressed leaves the activity open.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
    }
}
