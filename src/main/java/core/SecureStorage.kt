/*
 * Stores the unlock settings in two SharedPrefsStore entries and then calls back.
 */
package core

import prefs2.SharedPrefsStore

/** Records how the app's secured data is unlocked: with biometrics or not, and by which keystore key. */
object SecureStorage {
    val instance get() = this

    fun enable(useBiometrics: Boolean, key: String, onDone: () -> Unit) {
        SharedPrefsStore.putBoolean("PREF_SECURE_STORAGE_BIOMETRICS", useBiometrics)
        SharedPrefsStore.putString("PREF_SECURE_STORAGE_KEY", key)
        // onDone runs on the caller's thread, right after both writes are issued.
        onDone()
    }
}
