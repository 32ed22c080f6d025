// Test helper: delivers a broadcast as JPush's service does, to the receiver the manifest registers
// (com.soldenix.common.PushMessageReceiver, over the stand-in in stubs/jpush), then runs the main looper.
//   TestPush.deliver(JPushMessageReceiver.EVENT_MESSAGE) { putExtra(JPushMessageReceiver.EXTRA_EXTRA, json) }
package testsupport

import android.content.Intent
import android.os.Looper
import cn.jpush.android.service.JPushMessageReceiver
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object TestPush {
    fun deliver(event: String, extras: Intent.() -> Unit) {
        val app = RuntimeEnvironment.getApplication()
        // setPackage limits delivery to this app's receivers. extras is applied last, so it can
        // override the event extra.
        app.sendBroadcast(Intent(JPushMessageReceiver.ACTION).setPackage(app.packageName).putExtra(JPushMessageReceiver.EXTRA_EVENT, event).apply(extras))
        // Robolectric queues the broadcast on the main looper; idling runs onReceive before
        // deliver returns.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
