package behavioural

import android.Manifest
import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.ContextCompat
import api.ApiService
import fct.FctIdGenerator
import io.reactivex.Observable
import location.LocationTracker
import prefs2.PreferenceStore
import sensors.SensorSession

/**
 * Collects the device's locations (LocationManager) while tracking is on for the current account,
 * until LocationTracker takes them for an upload.
 */
object BehaviouralDataManager {

    private const val MIN_INTERVAL_MS = 60_000L

    private var application: Application? = null
    private val locations = mutableListOf<Location>()
    private val listener = LocationListener { location -> synchronized(locations) { locations.add(location) } }

    fun attach(application: Application) = apply { this.application = application }

    fun prepare() = reset()

    fun register() = start()

    /** Listens for locations when the current account has tracking on and the permission is granted. */
    @SuppressLint("MissingPermission")
    fun start() {
        val context = application ?: return
        pause()
        val account = ApiService.currentAccount() ?: return
        if (!LocationTracker.isTrackingEnabled(account)) return
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
        val manager = locationManager(context)
        manager.getProviders(true).filter { it != LocationManager.PASSIVE_PROVIDER }.forEach { manager.requestLocationUpdates(it, MIN_INTERVAL_MS, 0f, listener, Looper.getMainLooper()) }
    }

    fun restart() {
        stopTracking()
        start()
    }

    /** Stops listening; what was collected stays for the next upload. */
    fun pause() {
        application?.let { locationManager(it).removeUpdates(listener) }
    }

    fun stopTracking() {
        pause()
        reset()
    }

    fun reset() = synchronized(locations) { locations.clear() }

    fun sessionInfo() = SensorSession

    fun isSensorDataEncrypted() = false

    fun isLocationDataEncrypted() = false

    fun isWifiDataEncrypted() = false

    /** Takes what was collected so far, with the FCT id it is sent under. */
    fun collectBehaviouralData(): Observable<Pair<String, Snapshot>> {
        val taken = synchronized(locations) { locations.toList().also { locations.clear() } }
        val fct = PreferenceStore.getMiranaFctReceived() ?: FctIdGenerator.generate()
        return Observable.just(Pair(fct, Snapshot(BehaviouralData(taken))))
    }

    private fun locationManager(context: Context) = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    class Snapshot(private val data: BehaviouralData) {
        fun behaviouralData() = data
    }

    /** Only locations are collected; sensors and wifi stay empty. */
    class BehaviouralData(private val locations: List<Location>) {
        fun sensors() = emptyList<Map<String, Any?>>()
        fun locations() = locations
        fun wifi() = emptyList<Map<String, Any?>>()
    }
}
