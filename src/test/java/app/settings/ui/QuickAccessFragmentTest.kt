/*
 * Checks the quick-access settings fragment hosted in EmptyActivity, with PreferenceStore as the
 * shared state that the switches read and write. The passcode switch hands creation, change and
 * removal to PasscodeActivity through request codes 8193 and 8194. The tests stand in for that
 * screen by writing the passcode preference themselves before returning RESULT_OK. Biometrics need
 * a stored passcode and a device screen lock. Missing hardware hides the biometrics switch and
 * clears its preference. Fast lock mirrors into a dynamic shortcut, and an account whose settings
 * require secure storage disables both switches.
 */
package app.settings.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.ShortcutManager
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.bravora.android.sdk.api.models.response.UserSettingsResponse
import com.bravora.mfa.R
import com.soldenix.common.ui.EmptyActivity
import com.soldenix.common.ui.lock.PasscodeActivity
import integrity.FragmentType
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowDialog
import prefs2.PreferenceStore
import testsupport.TestServer

@RunWith(RobolectricTestRunner::class)
class QuickAccessFragmentTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Idling after setup lets the fragment apply its start-up state from the preferences before
     * the test reads the views.
     */
    private fun open(): EmptyActivity = Robolectric.buildActivity(
        EmptyActivity::class.java, Intent(app, EmptyActivity::class.java).putExtra("param_fragment", FragmentType.FRAG_QUICK_ACCESS)
    ).setup().get().also { shadowOf(Looper.getMainLooper()).idle() }

    /** Robolectric's device has biometric hardware unless told otherwise. */
    private fun withoutBiometricHardware() =
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)

    private fun EmptyActivity.switch(id: Int) = findViewById<CompoundButton>(id)

    @Test
    fun passcodeSwitchCreatesAndRemovesThroughPasscodeActivity() {
        val activity = open()
        val passcode = activity.switch(R.id.switchPasscode)
        // The fingerprint-unlock switch stays hidden until a passcode exists.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.switchFingerprintUnlock).visibility)
        passcode.performClick()
        val create = shadowOf(activity).nextStartedActivityForResult
        assertEquals(8193, create.requestCode)
        assertEquals(PasscodeActivity::class.java.name, create.intent.component!!.className)

        // Turning unlock off first shows that the fragment itself turns it on when the RESULT_OK
        // arrives.
        PreferenceStore.setAuthenticationToUnlock(false)
        PreferenceStore.setPasscode("1234")
        shadowOf(activity).receiveResult(create.intent, Activity.RESULT_OK, null)
        assertTrue(passcode.isChecked)
        assertTrue(PreferenceStore.isAuthenticationToUnlock())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.switchFingerprintUnlock).visibility)

        // A click on the now-visible switch turns the unlock preference off again.
        activity.switch(R.id.switchFingerprintUnlock).performClick()
        assertFalse(PreferenceStore.isAuthenticationToUnlock())
        activity.findViewById<View>(R.id.textChangePasscode).performClick()
        // Changing the passcode reuses PasscodeActivity and marks the intent with
        // ARG_CHANGE_PASSCODE.
        assertTrue(shadowOf(activity).nextStartedActivityForResult.intent.getBooleanExtra("ARG_CHANGE_PASSCODE", false))

        passcode.performClick()
        val remove = shadowOf(activity).nextStartedActivityForResult
        assertEquals(8194, remove.requestCode)
        assertTrue(remove.intent.getBooleanExtra("ARG_REMOVE_PASSCODE", false))
        // The passcode is cleared before the result returns, as the removal screen would do, so
        // the switch reads unchecked afterwards.
        PreferenceStore.setPasscode("")
        shadowOf(activity).receiveResult(remove.intent, Activity.RESULT_OK, null)
        assertFalse(passcode.isChecked)
    }

    @Test
    fun biometricsNeedAPasscodeAndASecureDevice() {
        val activity = open()
        val biometrics = activity.switch(R.id.switchUseBiometrics)
        // With no passcode, the click is rolled back and a dialog titled No passcode explains why.
        biometrics.performClick()
        assertFalse(biometrics.isChecked)
        assertEquals("No passcode", (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)

        PreferenceStore.setPasscode("654321")
        // A fresh screen reads the passcode that was just stored.
        val again = open()
        again.switch(R.id.switchUseBiometrics).performClick() // no screen lock on this device
        assertFalse(again.switch(R.id.switchUseBiometrics).isChecked)
        assertFalse(PreferenceStore.isUserFingerprint)
        assertTrue((ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.contains("screen lock"))
    }

    @Test
    fun withoutBiometricHardwareTheSwitchesHideAndTheirPrefsGo() {
        withoutBiometricHardware()
        // The preference is set before open(), so the assertion shows that opening without
        // hardware clears it.
        PreferenceStore.setUserFingerprint(true)
        val activity = open()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.switchUseBiometrics).visibility)
        assertFalse(PreferenceStore.isUserFingerprint)
    }

    @Test
    fun fastLockStoresAndAddsTheShortcut() {
        val activity = open()
        activity.switch(R.id.switchAllowFastLock).performClick()
        assertTrue(PreferenceStore.isFastLock)
        val shortcuts = app.getSystemService(ShortcutManager::class.java)
        // Turning fast lock on adds exactly one dynamic shortcut, FAST_LOCK; turning it off
        // removes it.
        assertEquals(listOf("FAST_LOCK"), shortcuts.dynamicShortcuts.map { it.id })
        activity.switch(R.id.switchAllowFastLock).performClick()
        assertFalse(PreferenceStore.isFastLock)
        assertTrue(shortcuts.dynamicShortcuts.isEmpty())
    }

    @Test
    fun requiredSecureStorageLocksBothSwitches() {
        val server = TestServer.start()
        // The finally block stops the server even when an assertion fails.
        try {
            TestServer.storeAccount(server, settings = UserSettingsResponse(requireSecureStorage = true))
            PreferenceStore.setPasscode("1234")
            PreferenceStore.setUserFingerprint(true)
            val activity = open()
            assertFalse(activity.switch(R.id.switchPasscode).isEnabled)
            assertFalse(activity.switch(R.id.switchUseBiometrics).isEnabled)
            // The hint shows while the switches are locked by the account's settings.
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.textViewDisabledBiometricsHint).visibility)
        } finally {
            TestServer.stop(server)
        }
    }
}
