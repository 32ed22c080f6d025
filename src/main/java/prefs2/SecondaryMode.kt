/*
 * An enum with a single value, INITIAL, and no behaviour.
 */
package prefs2

enum class SecondaryMode { INITIAL }
