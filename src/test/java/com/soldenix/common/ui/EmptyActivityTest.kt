/*
 * Checks that EmptyActivity shows the fragment named in its intent extras, with the matching
 * toolbar title and window background. It also checks that it keeps both across recreation and
 * passes activity results on to the hosted fragment. Every case builds the activity through open.
 * open sets the fragment type and the toolbar and back-button flags, lets the caller add extras,
 * and then idles the main looper so the fragment transaction has committed.
 */
package com.soldenix.common.ui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.util.TypedValue
import app.language.LanguageFragment
import app.settings.ui.QuickAccessFragment
import androidx.core.os.bundleOf
import com.bravora.mfa.R
import com.soldenix.common.ui.fido.FidoHomeFragment
import integrity.FragmentType
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import prefs2.PreferenceStore

@RunWith(RobolectricTestRunner::class)
class EmptyActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The caller's extras are applied last, so they can add to the default extras or override
     * them.
     */
    private fun open(type: FragmentType, extras: Intent.() -> Unit = {}) = Robolectric.buildActivity(
        EmptyActivity::class.java,
        Intent(app, EmptyActivity::class.java).putExtra("param_fragment", type).putExtra("param_toolbar", true)
            .putExtra("show_back_button", true).apply(extras)
    ).setup().also { shadowOf(Looper.getMainLooper()).idle() }

    /**
     * Resolves windowBackground from the activity's current theme and returns its resource id
     * rather than a colour value, so it can be compared directly with R.color ids.
     */
    private fun EmptyActivity.windowBackground() =
        TypedValue().also { theme.resolveAttribute(android.R.attr.windowBackground, it, true) }.resourceId

    private fun EmptyActivity.shown() = supportFragmentManager.findFragmentById(R.id.fragmentContainer)

    private fun EmptyActivity.toolbarTitle() = findViewById<android.widget.TextView>(R.id.toolbarTitle).text.toString()

    @Test
    fun showsItsFragmentWithTitleAndThemeAndKeepsThemAcrossRecreation() {
        val controller = open(FragmentType.FRAG_LANGUAGE)
        assertTrue(controller.get().shown() is LanguageFragment)
        assertEquals("Language", controller.get().toolbarTitle())
        assertEquals(R.color.color_background_light, controller.get().windowBackground())
        controller.get().shown()!!.arguments = bundleOf("state" to 7) // saved with the fragment

        // recreate destroys this activity instance and builds a new one from saved state, which is
        // what the next asserts depend on.
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Language", controller.get().toolbarTitle())
        assertTrue(controller.get().shown() is LanguageFragment)
        // Finding 7 shows that the fragment was restored from saved state. A fresh fragment built
        // from the intent would not carry this argument.
        assertEquals(7, controller.get().shown()!!.requireArguments().getInt("state"))

        val fido = open(FragmentType.FRAG_FIDO).get()
        assertTrue(fido.shown() is FidoHomeFragment)

        // The param_theme_id extra switches the theme, so the dark style must give the dark
        // background colour.
        val dark = open(FragmentType.FRAG_MIRANA) { putExtra("param_theme_id", R.style.DarkTheme) }.get()
        assertEquals(R.color.color_background_dark, dark.windowBackground())
        assertEquals("Mirana", dark.toolbarTitle())
    }

    @Test
    fun forwardsActivityResultsToItsFragment() {
        val activity = open(FragmentType.FRAG_QUICK_ACCESS).get()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is QuickAccessFragment)
        val request = Intent("passcode")
        activity.startActivityForResult(request, 8193)
        // The result is returned with the same request intent. The test expects
        // QuickAccessFragment to react to it by turning on authentication-to-unlock in
        // PreferenceStore.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null)
        assertTrue(PreferenceStore.isAuthenticationToUnlock())
    }
}
