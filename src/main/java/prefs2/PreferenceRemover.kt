/*
 * Forwards each removal to SharedPrefsStore; instance returns the object itself.
 */
package prefs2

/** Removes single stored preferences. */
object PreferenceRemover {
    val instance get() = this

    fun remove(key: String) = SharedPrefsStore.remove(key)
}
