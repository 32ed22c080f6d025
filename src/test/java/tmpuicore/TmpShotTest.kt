package tmpuicore

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.bravora.mfa.R
import com.soldenix.common.HostActivity
import databinding.FragmentSettingsBinding
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class TmpShotTest {
    @Test
    fun shot() {
        val a = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val b = FragmentSettingsBinding.inflate(a.layoutInflater)
        b.rowProfile.binding.title.text = "Profile"
        b.rowLanguage.binding.title.text = "Language"
        b.rowLanguage.binding.value.text = "English"
        b.headerGeneral.binding.title.text = "General"
        a.setContentView(b.root)
        a.setupToolbar(true, "Settings", true)
        shadowOf(Looper.getMainLooper()).idle()
        val root = a.window.decorView
        val bm = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bm))
        File("/tmp/uicore_shot.png").outputStream().use { bm.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
