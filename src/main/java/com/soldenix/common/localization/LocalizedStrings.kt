/*
 * Resource lookups go through the application context, so ItsMeApplication.instance must be set
 * before any lookup.
 */
package com.soldenix.common.localization

import androidx.annotation.StringRes
import com.soldenix.common.ItsMeApplication
import java.util.Locale

/**
 * The text the app shows. Texts come from the app's resources, in the device's language; the
 * languages the user can pick in the settings are listed here.
 */
object LocalizedStrings {

    class Language(val name: String, val locale: Locale)

    val languages: List<Language> = listOf(
        Language("English", Locale.US),
        Language("Deutsch", Locale.GERMANY),
        Language("Español", Locale("es", "ES")),
        Language("Français", Locale.FRANCE),
    )

    /**
     * Identity: final text passes through unchanged, so callers can treat literals and resource
     * ids alike.
     */
    fun string(text: String): String = text

    fun string(@StringRes resId: Int): String = ItsMeApplication.instance.getString(resId)

    /**
     * Renamed on the JVM because, as member extensions, these compile to string(String) and
     * string(int), which clash with the two functions above.
     */
    @JvmName("stringOf")
    fun String.string(): String = string(this)

    @JvmName("stringOfRes")
    fun Int.string(): String = string(this)
}
