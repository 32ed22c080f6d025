/*
 * Walks BasicModeActivity with one stored account. It checks the toolbar title and the profile
 * row, then that the profile row opens ProfileActivity. The add-account button's bottom sheet must
 * move the navigation graph to url_pair, and the toolbar's navigation button must finish the
 * activity. The main looper is idled after each step so posted navigation and fragment work has
 * run.
 */
package com.soldenix.basic

import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.navigation.fragment.NavHostFragment
import bottomsheet.BottomSheetFragment
import com.bravora.mfa.R
import com.google.android.material.appbar.MaterialToolbar
import com.soldenix.common.ui.profile.ProfileActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.TestServer

@RunWith(RobolectricTestRunner::class)
class BasicModeActivityTest {
    @Test
    fun settingsShowToolbarAndProfileAndNavigateThroughTheGraph() {
        val server = TestServer.start()
        TestServer.storeAccount(server)
        val activity = Robolectric.buildActivity(BasicModeActivity::class.java).setup().get()
        val idle = { shadowOf(Looper.getMainLooper()).idle() }
        idle()
        val toolbar = activity.findViewById<MaterialToolbar>(R.id.toolbar)
        assertEquals("Settings", activity.findViewById<TextView>(R.id.toolbarTitle).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.clProfile).visibility)
        activity.findViewById<View>(R.id.rowProfile).performClick()
        assertEquals(ProfileActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        activity.findViewById<View>(R.id.btnAddAccount).performClick()
        idle()
        // The sheet belongs to the settings fragment's child manager, so it is found through the
        // NavHostFragment and its primary child, under BottomSheetFragment.TAG.
        val host = activity.supportFragmentManager.primaryNavigationFragment as NavHostFragment
        val settings = host.childFragmentManager.primaryNavigationFragment!!
        val sheet = settings.childFragmentManager.findFragmentByTag(BottomSheetFragment.TAG) as DialogFragment
        sheet.dialog!!.findViewById<View>(R.id.url).performClick()
        idle()
        assertEquals(R.id.url_pair, host.navController.currentDestination!!.id)
        // navigateUp returns to settings before the toolbar button is pressed.
        host.navController.navigateUp()
        idle()

        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        assertTrue(activity.isFinishing)
        TestServer.stop(server)
    }
}
