package advertising

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.content.Context
import android.os.ParcelUuid
import java.util.UUID
import logging.Logger

/** Advertises a service uuid over Bluetooth LE; the name marks its log lines. */
@SuppressLint("MissingPermission")
object AdvertisingManager {

    private var name = ""
    private var serviceUuid: UUID? = null
    private var callback: AdvertiseCallback? = null

    fun initialize(name: String, uuid: UUID) {
        this.name = name
        this.serviceUuid = uuid
    }

    fun startAdvertising(activity: Activity) {
        val uuid = ParcelUuid(serviceUuid ?: return)
        val advertiser = advertiser(activity) ?: return
        stopAdvertising(activity)
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setConnectable(false)
            .build()
        val data = AdvertiseData.Builder().addServiceUuid(uuid).build()
        val advertiseCallback = object : AdvertiseCallback() {
            override fun onStartFailure(errorCode: Int) = Logger.e("$name advertising failed: $errorCode")
        }
        callback = advertiseCallback
        advertiser.startAdvertising(settings, data, advertiseCallback)
    }

    fun stopAdvertising(activity: Activity) {
        val advertiseCallback = callback ?: return
        callback = null
        advertiser(activity)?.stopAdvertising(advertiseCallback)
    }

    private fun advertiser(activity: Activity) =
        (activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter?.bluetoothLeAdvertiser
}
