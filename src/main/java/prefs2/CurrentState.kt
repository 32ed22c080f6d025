/*
 * One value, INITIAL, with fixed answers: isReady is always false, while isEnabled and every
 * visibility flag built on it are always true.
 */
package prefs2

/** The app's in-memory state; PreferenceStore starts every process at INITIAL. */
enum class CurrentState {
    INITIAL;

    fun isReady() = false
    fun isEnabled() = true
    val isItsMeLiteVisible get() = isEnabled()
    val isQuickAccessVisible get() = isEnabled()
    val isPoliciesVisible get() = isEnabled()
}
