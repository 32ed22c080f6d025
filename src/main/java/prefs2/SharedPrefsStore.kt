/*
 * Typed get and put calls over one private preferences file. Every write is an edit saved with
 * apply, so it shows in memory at once and reaches disk in the background.
 */
package prefs2

import android.content.Context
import android.content.SharedPreferences
import com.soldenix.common.ItsMeApplication

/** The app's one SharedPreferences file, read and written by PreferenceStore and PreferenceRemover. */
object SharedPrefsStore {
    /**
     * Looked up on every access rather than held, so the application instance must exist before
     * the first call.
     */
    private val prefs: SharedPreferences
        get() = ItsMeApplication.instance.getSharedPreferences("itsme_preferences", Context.MODE_PRIVATE)

    fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()
    fun getBoolean(key: String, default: Boolean) = prefs.getBoolean(key, default)
    /**
     * The getters without a default fall back to false, 0, 0L or null; e.g. getFlag on a key never
     * written returns false.
     */
    fun getFlag(key: String) = prefs.getBoolean(key, false)
    fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()
    fun getString(key: String): String? = prefs.getString(key, null)
    fun putInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()
    fun getInt(key: String, default: Int) = prefs.getInt(key, default)
    fun getIntValue(key: String) = prefs.getInt(key, 0)
    fun putLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()
    fun getLong(key: String) = prefs.getLong(key, 0L)
    fun putStringSet(key: String, value: Set<String>) = prefs.edit().putStringSet(key, value).apply()
    fun getStringSet(key: String, default: Set<String>): Set<String>? = prefs.getStringSet(key, default)
    fun remove(key: String) = prefs.edit().remove(key).apply()
    /**
     * Empties the whole file, every key at once.
     */
    fun clear() = prefs.edit().clear().apply()
}
