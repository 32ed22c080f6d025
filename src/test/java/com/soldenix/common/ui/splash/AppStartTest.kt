/*
 * Robolectric tests of the launch flow: launch builds the activity that the manifest's launch
 * intent names, and next builds whatever activity a screen started, as Android would. With no
 * stored account, the launched screen leads to the guide and then the start screen. With an
 * account stored against TestServer, the launcher shows the splash, then the guide, then
 * MainActivity, whose bottom navigation items are checked by title.
 */
package com.soldenix.common.ui.splash

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import com.bravora.android.sdk.api.models.response.UserSettingsResponse
import com.bravora.mfa.R
import com.soldenix.common.ui.MainActivity
import com.soldenix.common.ui.guide.GuideActivity
import com.soldenix.common.ui.start.StartActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import testsupport.TestServer

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    /** Starts the activity that [from] started, as Android would. */
    private fun next(from: Activity): Activity {
        // nextStartedActivity takes the intent off the shadow's queue, so a second call gives the
        // next one. If the screen started nothing it is null, and the test fails on the next line.
        val intent = shadowOf(from).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        // setup() runs the activity up to resumed and visible. Idling the main looper then runs
        // its posted work, so a screen that forwards at once has already started its next activity
        // when the caller follows it.
        return Robolectric.buildActivity(cls, intent).setup().get().also { shadowOf(Looper.getMainLooper()).idle() }
    }

    private fun launch(): Activity {
        val app = RuntimeEnvironment.getApplication()
        // This is the launcher entry the manifest declares; the !! fails the test if the package
        // has none.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
    }

    @Test
    fun launcherWithoutAccountPassesTheGuideOnToStart() {
        val guide = next(launch())
        assertEquals(GuideActivity::class.java, guide.javaClass)
        val start = next(guide)
        assertEquals(StartActivity::class.java, start.javaClass)
        assertEquals("Welcome", start.findViewById<TextView>(R.id.screenTitle).text.toString())
    }

    @Test
    fun launcherShowsSplashThenGuideThenMain() {
        val server = TestServer.start()
        try {
            // The test expects the QR code tab to be present with this flag on.
            TestServer.storeAccount(server, settings = UserSettingsResponse(isEnableQRScan = true))
            val splash = launch()
            assertEquals(SplashActivity::class.java, splash.javaClass)
            assertEquals("Copyright © Bravora. All rights reserved.", splash.findViewById<TextView>(R.id.copyright).text.toString())

            val guide = next(splash)
            assertEquals(GuideActivity::class.java, guide.javaClass)
            assertEquals("Guide", guide.findViewById<TextView>(R.id.screenTitle).text.toString())

            val main = next(guide) as MainActivity
            // One second of looper time lets delayed main-thread work finish before the menu is
            // read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            val nav = main.findViewById<BottomNavigationView>(R.id.bottomNavigationView)
            assertEquals(listOf("Dashboard", "QR code", "Settings"), (0 until nav.menu.size()).map { nav.menu.getItem(it).title.toString() })
        } finally {
            TestServer.stop(server)
        }
    }
}
