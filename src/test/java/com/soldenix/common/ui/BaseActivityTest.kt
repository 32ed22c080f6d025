/*
 * Checks the toolbar setup and SDK error routing that screens built on BaseActivity share, using a
 * Robolectric HostActivity created once per test instance. The toolbar test calls setupToolbar
 * with different flags and checks the title, visibility, the back arrow, and that pressing the
 * arrow finishes the screen. The error test pushes errors into ApiService.errors and idles the
 * main looper so they are delivered. It then checks the dialog text, what a resumed fragment
 * recorded, and that nothing arrives after a pause.
 */
package com.soldenix.common.ui

import android.os.Looper
import android.view.View
import android.widget.TextView
import api.ApiService
import com.bravora.android.sdk.api.errors.ItsMeError
import com.bravora.mfa.R
import com.soldenix.common.HostActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.latestDialogMessage

/**
 * Records the code of every SDK error it receives, so the test can check how many arrived and in
 * what order.
 */
class ErrorsFragment : BaseFragment(R.layout.layout_toolbar) {
    val errors = mutableListOf<String>()
    override fun onSDKAlwaysError(error: ItsMeError) {
        errors += error.errorCode()
    }
}

/**
 * Sets up the toolbar inside onCreate, before the base class's later lifecycle steps run, so the
 * test can check that the title is still in place once setup has finished.
 */
class PlainToolbarActivity : BaseActivity() {
    override val layoutId = R.layout.activity_passcode
    override var preventFetchingLocationFromBase = true
    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        setupToolbar(false, "Passcode", true)
    }
}

@RunWith(RobolectricTestRunner::class)
class BaseActivityTest {
    private val controller = Robolectric.buildActivity(HostActivity::class.java).setup()
    private val activity = controller.get()

    /**
     * Runs every task queued on the main looper. Without it, posted work such as showing a dialog
     * would not have happened before the asserts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun setupToolbarShowsTitleAndBackArrow() {
        activity.setupToolbar(true, "Profile", true)
        val toolbar = activity.findViewById<View>(R.id.toolbar) as androidx.appcompat.widget.Toolbar
        assertEquals("Profile", activity.findViewById<TextView>(R.id.toolbarTitle).text.toString())
        assertEquals(View.VISIBLE, toolbar.visibility)
        assertNotNull(toolbar.navigationIcon)
        assertNotNull(activity.supportActionBar)

        activity.setupToolbar(false, "Passcode", false)
        assertEquals(View.GONE, toolbar.visibility)
        // A toolbar without a title view shows the title itself, also after onPostCreate.
        val plain = Robolectric.buildActivity(PlainToolbarActivity::class.java).setup().get()
        assertEquals("Passcode", plain.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).title)
        // The toolbar gives no direct handle to its navigation button, so the test finds it as the
        // ImageButton among the toolbar's children and clicks it.
        activity.setupToolbar(true, "Back", true)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }
            .first { it is android.widget.ImageButton }.performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun sdkErrorsReachTheScreenAndItsResumedFragments() {
        val fragment = ErrorsFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        idle()

        // Each error is followed by idle() because delivery to the screen and to the fragment is
        // posted to the main looper.
        ApiService.errors.onNext(ItsMeError(ItsMeError.NO_CONNECTION))
        idle()
        assertEquals(activity.getString(R.string.offline_view_no_network), latestDialogMessage())
        ApiService.errors.onNext(ItsMeError(ItsMeError.CLOCK_NOT_SYNCED))
        idle()
        // The clock error's dialog text is expected to begin with its code, "-0002", before the
        // description. The fragment list shows that NO_CONNECTION arrived as "-0001".
        assertEquals("-0002" + activity.getString(R.string.dialog_clock_time_not_synced_description), latestDialogMessage())
        assertEquals(listOf("-0001", "-0002"), fragment.errors)

        // Paused screens hear nothing.
        controller.pause()
        ApiService.errors.onNext(ItsMeError(ItsMeError.NETWORK))
        idle()
        // The count stays at two because the NETWORK error sent after pause is never recorded.
        assertEquals(2, fragment.errors.size)
    }
}
