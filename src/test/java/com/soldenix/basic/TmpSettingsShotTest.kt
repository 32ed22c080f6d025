package com.soldenix.basic

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.soldenix.common.ui.EmptyActivity
import integrity.FragmentType
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import prefs2.PreferenceStore
import testsupport.TestServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
class TmpSettingsShotTest {
    private fun shot(a: Activity, name: String) {
        shadowOf(Looper.getMainLooper()).idle()
        val root = a.window.decorView
        val b = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(b))
        File("/tmp/shots").mkdirs()
        File("/tmp/shots/$name.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun shots() {
        val server = TestServer.start()
        listOf("a", "b").forEach { TestServer.storeAccount(server, it) }
        PreferenceStore.setPasscode("1234")
        val app = RuntimeEnvironment.getApplication()
        shot(Robolectric.buildActivity(EmptyActivity::class.java, Intent(app, EmptyActivity::class.java)
            .putExtra("param_fragment", FragmentType.FRAG_SETTINGS).putExtra("param_toolbar", true).putExtra("show_back_button", true)).setup().get(), "settings")
        shot(Robolectric.buildActivity(EmptyActivity::class.java, Intent(app, EmptyActivity::class.java)
            .putExtra("param_fragment", FragmentType.FRAG_QUICK_ACCESS).putExtra("param_toolbar", true)).setup().get(), "quick")
        shot(Robolectric.buildActivity(BasicModeActivity::class.java).setup().get(), "basic")
        server.stop()
    }
}
