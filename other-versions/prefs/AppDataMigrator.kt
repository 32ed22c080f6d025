package prefs

import android.content.Context
import android.content.SharedPreferences
import api.ApiService
import com.bravora.android.sdk.api.models.firebase.Firebase
import crypto.AESCryptoManager
import legacy.decodeLegacyPin
import prefs2.PreferenceStore

/**
 * The AppDataMigrator class provides functionality for migrating application data from an old storage mechanism
 * to a new storage mechanism. It uses the PreferenceStore class to manage the preferences and handles migration
 * of specific data, such as the passcode and authenticate token.
 *
 * @param preferencesManager The instance of the PreferenceStore class used to manage preferences.
 */
class AppDataMigrator(
    private val preferencesManager: PreferenceStore = PreferenceStore.instance
) {
    /**
     * Retrieves the data version from shared preferences.
     *
     * @param context The application context.
     * @return The data version.
     */
    private fun getDataVersion(context: Context): Long = getPreferences(context)?.getLong("dataVersion", -1) ?: -1

    /**
     * Retrieves the value for the "pinAppByod" key from the preferences.
     *
     * @param context The context used to retrieve the preferences.
     * @return The value for the "pinAppByod" key, or an empty string if the key is not found.
     */
    private fun getPinAppByod(context: Context): String = getPreferences(context)?.getString("pinAppByod", "") ?: ""

    /**
     * Retrieves the push token from the shared preferences.
     *
     * @param context Context object for accessing the application resources and settings.
     * @return The push token as a string.
     */
    private fun getPushToken(context: Context): String = getPreferences(context)?.getString("pushToken", "") ?: ""

    /**
     * Returns the SharedPreferences object with a specific preference file name.
     *
     * @param context The context used to access the SharedPreferences.
     * @return The SharedPreferences object.
     */
    private fun getPreferences(context: Context): SharedPreferences? {
        // Every legacy value is read from the "Application" preferences file.
        return context.getSharedPreferences("Application", Context.MODE_PRIVATE)
    }

    /**
     * Migrates the stored PIN to the preference store as a passcode encrypted with the default AES key.
     *
     * @param context The application context.
     */
    private fun migrateAesKey(context: Context) {
        // A missing or undecodable legacy PIN becomes "" and is still encrypted and stored.
        val pin: String = runCatching { decodeLegacyPin(getPinAppByod(context)) }.getOrDefault("")
        val key = AESCryptoManager.encrypt(
            "ALIAS_DEFAULT_AES_KEY",
            pin
        )

        // Unlike the other steps, this one always overwrites the passcode. A null encryption
        // result stores an empty passcode.
        preferencesManager.setPasscode(key.orEmpty())
    }

    /**
     * Migrates the obsolete push token to the authenticate project token if none is stored yet.
     *
     * @param context The application context.
     */
    private fun migrateAuthenticateToken(context: Context) {
        val apiService = ApiService.instance
        val tokenKey = Firebase.Projects.AUTHENTICATE.name
        val actualToken = apiService.getFirebaseToken(tokenKey)
        val obsoleteToken = getPushToken(context)
        // The legacy push token is copied only when no current token exists, so it never replaces
        // one.
        if (actualToken.isBlank() && obsoleteToken.isNotBlank()) {
            apiService.setFirebaseToken(tokenKey, obsoleteToken)
        }
    }

    /**
     * Migrates the data version for the wear module.
     *
     * @param context The application context.
     */
    private fun migrateDataVersion(context: Context) {
        val actualWearDataVersion = preferencesManager.getWearDataVersion()
        // This falls back to -1 when the legacy key is absent.
        val obsoleteDataVersion = getDataVersion(context)
        // A negative value means unset. Copying a missing legacy version keeps it at -1, so the
        // next run tries again.
        if (actualWearDataVersion < 0) {
            preferencesManager.setWearDataVersion(obsoleteDataVersion)
        }
    }

    /**
     * Migrates the authenticate token, data version, and AES key from an old storage mechanism
     * to a new storage mechanism using the provided context.
     *
     * @param context The application context.
     */
    fun migrate(context: Context) {
        // Legacy values are read but never removed, so migrate can run repeatedly. The token and
        // version steps skip values that are already set.
        migrateAuthenticateToken(context)
        migrateDataVersion(context)
        migrateAesKey(context)
    }

    companion object {
    }
}
