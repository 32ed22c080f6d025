/*
 * Screen that lets the user start and stop a Bluetooth LE advertisement through
 * AdvertisingManager. onCreate initializes the manager with a fixed name and a service UUID read
 * from resources. Later, onActivityCreated localizes the labels, wires the two buttons and checks
 * the adapter. The content area becomes visible only once Bluetooth is on, either immediately or
 * after the system enable prompt returns OK. A cancelled prompt shows a dialog whose button reruns
 * the check, so the prompt can repeat until the user enables Bluetooth.
 */
package app.ble

import advertising.AdvertisingManager
import android.annotation.TargetApi
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import com.bravora.mfa.R
import com.soldenix.common.alerts.show
import com.soldenix.common.localization.LocalizedStrings
import com.soldenix.common.ui.BaseFragment
import com.soldenix.common.ui.viewbinding.viewBinding
import databinding.FragmentBleBinding
import java.util.UUID

class BleFragment : BaseFragment(R.layout.fragment_ble) {
    companion object {
        fun newInstance(): BleFragment {
            return BleFragment()
        }

        private var TAG: String = BleFragment::class.java.name
    }

    private val binding: FragmentBleBinding by viewBinding(FragmentBleBinding::bind)

    private fun setUIStrings() {
        binding.bleStart.setText(LocalizedStrings.string(this.getString(R.string.ble_start)))
        binding.bleStop.setText(LocalizedStrings.string(this.getString(R.string.ble_stop)))
        binding.bleUuid.setText(LocalizedStrings.string(this.getString(R.string.ble_uuid)))
        binding.bleIdentifier.setText(LocalizedStrings.string(this.getString(R.string.ble_identifier)))
        binding.bleVendorIdentifier.setText(LocalizedStrings.string(this.getString(R.string.ble_acceptto_indentifier)))
    }

    /**
     * There are three outcomes. No adapter shows an error and leaves the content hidden, a
     * disabled adapter launches the system enable request, and an enabled adapter shows the
     * content directly.
     */
    private fun checkBluetoothState() {
        val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()

        if (bluetoothAdapter == null) {
            show(LocalizedStrings.string(this.getString(R.string.ble_error_device_does_not_support_bluetooth)))
        } else if (!bluetoothAdapter.isEnabled) {
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            // Request code 1 marks the enable-Bluetooth prompt in onActivityResult
            startActivityForResult(enableBtIntent, 1)
        } else {
            binding.bleContent.visibility = View.VISIBLE
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private fun showEnableBluetoothDialog() {
        // The dialog's action calls checkBluetoothState again, which relaunches the enable request
        // if Bluetooth is still off.
        showCustomMessage(LocalizedStrings.string(this.getString(R.string.ble_error_enable_bluetooth_message)), LocalizedStrings.string(this.getString(R.string.ble_error_enable_bluetooth_btn_enable))) {
            this.checkBluetoothState()
        }
    }

    private fun startAdvertising() {
        // requireActivity throws IllegalStateException if the fragment is not attached to an
        // activity.
        AdvertisingManager.startAdvertising(requireActivity())
    }

    private fun stopAdvertising() {
        AdvertisingManager.stopAdvertising(requireActivity())
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setUIStrings()

        binding.bleStart.setOnClickListener({
            this.onStartClicked(it)
        })

        binding.bleStop.setOnClickListener({
            this.onStopClicked(it)
        })

        checkBluetoothState()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Other request codes are ignored here. Any result other than OK or CANCELED leaves the
        // content hidden and shows no prompt.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                binding.bleContent.visibility = View.VISIBLE
            } else if (resultCode == Activity.RESULT_CANCELED) {
                showEnableBluetoothDialog()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // UUID.fromString throws IllegalArgumentException if the resource string is not a valid
        // UUID, which makes fragment creation fail.
        val serviceUuid: UUID = UUID.fromString(this.getString(R.string.ble_advertiser_uuid))
        // This runs in onCreate so the manager is configured before any start or stop click can
        // reach it.
        AdvertisingManager.initialize("EXAMPLECO", serviceUuid)
    }

    private fun onStartClicked(view: View) {
        startAdvertising()
        binding.bleStatus.setText(LocalizedStrings.string(this.getString(R.string.ble_running)))
    }

    private fun onStopClicked(view: View) {
        // The status label is set after the stop call returns, the same way the start handler sets
        // it.
        stopAdvertising()
        binding.bleStatus.setText(LocalizedStrings.string(this.getString(R.string.ble_stopped)))
    }
}
