package app.settings.ui

import android.content.Intent
import android.os.Looper
import android.view.View
import com.bravora.mfa.R
import com.soldenix.common.ui.EmptyActivity
import integrity.FragmentType
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import signin.SignInServer
import testsupport.TestServer

@RunWith(RobolectricTestRunner::class)
class UnpairBottomSheetDialogFragmentTest {
    private lateinit var server: SignInServer
    private val calls = mutableListOf<String>()

    @Before
    fun setUp() {
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        server = TestServer.start()
    }

    @After
    fun tearDown() {
        server.stop()
        RxJavaPlugins.reset()
    }

    /** Shows the sheet over the settings screen, as a caller does: newInstance(hide) then setListener. */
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
        return sheet.requireView()
    }

    @Test
    fun buttonsCallTheListenerAndFullUnpairShowsWithStoredAccounts() {
        listOf("a", "b", "c").forEach { TestServer.storeAccount(server, it) }
        val view = show(hide = false)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.textFullUnpair).visibility)
        view.findViewById<View>(R.id.buttonUnpair).performClick()
        show(hide = false).findViewById<View>(R.id.textFullUnpair).performClick()
        assertEquals(listOf("unpair", "full"), calls)
    }

    @Test
    fun withoutAccountsFullUnpairHidesAndHideOptionHidesUnpair() {
        val view = show(hide = true)
        assertEquals(View.GONE, view.findViewById<View>(R.id.textFullUnpair).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.buttonUnpair).visibility)
    }
}
