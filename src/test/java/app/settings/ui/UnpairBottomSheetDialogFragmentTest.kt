/*
 * Checks the unpair bottom sheet shown over the settings screen. The hide flag and the stored
 * accounts decide which rows show, each button calls its own listener method, and a sheet closed
 * by its button stops collecting AccountRepository.changes. calls records the listener methods in
 * the order they ran, across every sheet shown in one test.
 */
package app.settings.ui

import android.content.Intent
import android.os.Looper
import android.view.View
import com.bravora.mfa.R
import com.soldenix.common.ui.EmptyActivity
import data.AccountRepository
import integrity.FragmentType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testsupport.TestServer

@RunWith(RobolectricTestRunner::class)
class UnpairBottomSheetDialogFragmentTest {
    private val calls = mutableListOf<String>()

    /** Shows the sheet over the settings screen as a caller does: newInstance(hide), then setListener. */
    private fun show(hide: Boolean): View {
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(
            EmptyActivity::class.java, Intent(app, EmptyActivity::class.java).putExtra("param_fragment", FragmentType.FRAG_SETTINGS)
        ).setup().get()
        val sheet = UnpairBottomSheetDialogFragment.newInstance(hide)
        sheet.setListener(object : UnpairListener {
            override fun onUnpair() { calls += "unpair" }
            override fun onFullUnpair() { calls += "full" }
        })
        sheet.show(activity.supportFragmentManager, "unpair")
        shadowOf(Looper.getMainLooper()).idle()
        // requireView returns the sheet's view so the test can find and click its rows.
        return sheet.requireView()
    }

    @Test
    fun buttonsCallTheListenerAndRowsFollowAccountsAndHideOption() {
        val server = TestServer.start()
        // With no account stored and hide set, neither the full-unpair row nor the unpair button
        // shows.
        val none = show(hide = true)
        assertEquals(View.GONE, none.findViewById<View>(R.id.textFullUnpair).visibility)
        assertEquals(View.GONE, none.findViewById<View>(R.id.buttonUnpair).visibility)

        listOf("a", "b", "c").forEach { TestServer.storeAccount(server, it) }
        val three = show(hide = false)
        assertEquals(View.VISIBLE, three.findViewById<View>(R.id.textFullUnpair).visibility)
        // Taking the subscription count just before the click lets a drop of exactly one be put
        // down to this sheet closing.
        val watching = AccountRepository.changes.subscriptionCount.value
        three.findViewById<View>(R.id.buttonUnpair).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(watching - 1, AccountRepository.changes.subscriptionCount.value) // a closed sheet stops watching
        // The first sheet has closed, so a new one is shown to reach the full-unpair row.
        show(hide = false).findViewById<View>(R.id.textFullUnpair).performClick()
        assertEquals(listOf("unpair", "full"), calls)
        TestServer.stop(server)
    }
}
