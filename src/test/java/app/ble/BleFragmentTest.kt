/*
 * Runs the BLE fragment inside EmptyActivity against Robolectric's shadow Bluetooth adapter. With
 * Bluetooth on, the content shows and the start and stop buttons begin and end advertising the
 * app's service UUID, and the status text follows. With Bluetooth off, the fragment asks the
 * system to enable it and reports a refusal. With no adapter, it shows an unsupported dialog.
 * tearDown restores the adapter's support flag, which is set on the shadow class for every test.
 */
package app.ble

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Looper
import android.os.ParcelUuid
import android.view.View
import android.widget.TextView
import com.bravora.mfa.R
import com.soldenix.common.ui.EmptyActivity
import integrity.FragmentType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class BleFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    @Suppress("DEPRECATION")
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()

    @After
    fun tearDown() = ShadowBluetoothAdapter.setIsBluetoothSupported(true)

    /**
     * Idling the main looper lets work the fragment posted on start, such as the enable request or
     * a dialog, run before the assertions.
     */
    private fun open() = Robolectric.buildActivity(EmptyActivity::class.java,
        Intent(app, EmptyActivity::class.java).putExtra("param_fragment", FragmentType.FRAG_BLE)).setup().get()
        .also { shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun bluetoothOnShowsContentAndAdvertisesTheServiceUuid() {
        shadowOf(adapter).setEnabled(true)
        val activity = open()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ble_content).visibility)
        activity.findViewById<View>(R.id.ble_start).performClick()
        val advertiser = shadowOf(adapter.bluetoothLeAdvertiser)
        // One request after start and none after stop show that stop withdraws the advertisement.
        assertEquals(1, advertiser.advertisementRequestCount)
        // The advertised service UUID is read from the ble_advertiser_uuid string resource.
        assertEquals(listOf(ParcelUuid.fromString(app.getString(R.string.ble_advertiser_uuid))), advertiser.lastAdvertisingData.serviceUuids)
        assertEquals("Running", activity.findViewById<TextView>(R.id.ble_status).text.toString())
        activity.findViewById<View>(R.id.ble_stop).performClick()
        assertEquals(0, advertiser.advertisementRequestCount)
        assertEquals("Stopped", activity.findViewById<TextView>(R.id.ble_status).text.toString())
    }

    @Test
    fun bluetoothOffAsksToEnableAndARefusalShowsTheMessage() {
        shadowOf(adapter).setEnabled(false)
        val activity = open()
        // With Bluetooth off, the fragment starts the system's enable request for a result and
        // keeps its content gone.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.action)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ble_content).visibility)
        // Returning RESULT_CANCELED to that request stands for the user declining; the idle lets
        // the message show.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(findText(activity.window.decorView, "Please enable Bluetooth"))
    }

    @Test
    fun noAdapterSaysBluetoothIsNotSupported() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        open()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("This device does not support Bluetooth.", dialog.findViewById<TextView>(android.R.id.message).text.toString())
    }

    /**
     * Depth-first search for a TextView whose text equals the given string exactly. It returns the
     * first match, or null when none is found.
     */
    private fun findText(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findText(view.getChildAt(it), text) }
        else -> null
    }
}
