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

/** Advertises a service uuid (with the name as its service data) over Bluetooth LE. */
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
        val scanResponse = AdvertiseData.Builder().addServiceData(uuid, name.toByteArray()).build()
        val advertiseCallback = object : AdvertiseCallback() {}
        callback = advertiseCallback
        advertiser.startAdvertising(settings, data, scanResponse, advertiseCallback)
    }

    fun stopAdvertising(activity: Activity) {
        val advertiseCallback = callback ?: return
        callback = null
        advertiser(activity)?.stopAdvertising(advertiseCallback)
    }

    private fun advertiser(activity: Activity) =
        (activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter?.bluetoothLeAdvertiser
}
