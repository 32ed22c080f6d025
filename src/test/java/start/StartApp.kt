/*
 * Walks the app's screens from the launcher. Each round builds the activity the current intent
 * names and runs two seconds of main-looper work. It then prints the texts of the shown views and
 * continues with whatever that screen started. It stops when a screen starts nothing or after five
 * screens.
 */
package start

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testsupport.TestServer
import java.time.Duration

/**
 * The README's start command (`mvn -q test -Dtest=StartApp`; surefire leaves it out of the test run):
 * starts the sign-in server stand-in, stores an account pointing at it, launches the manifest's
 * launcher activity as Android would and follows the screens it opens, printing each one's visible text.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val server = TestServer.start()
        TestServer.storeAccount(server)
        val app = RuntimeEnvironment.getApplication()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // first() throws if no activity answers the launcher intent; the one found becomes the
        // intent's component.
        var intent: Intent? = app.packageManager.queryIntentActivities(launcher, 0).first().activityInfo
            .let { Intent(launcher).setClassName(it.packageName, it.name) }
        var screens = 0
        // screens++ compares the old count, so rounds 0 to 4 run and at most five screens are
        // printed.
        while (intent != null && screens++ < 5) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            println("== screen: ${type.simpleName}")
            printTexts(activity.window.decorView)
            intent = shadowOf(activity).nextStartedActivity
        }
        TestServer.stop(server)
    }

    private fun printTexts(view: View) {
        // isShown is false if this view or any ancestor is hidden, so whole hidden subtrees are
        // skipped.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("   ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
