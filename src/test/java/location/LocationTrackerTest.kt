/*
 * Tests LocationTracker on a device paired with isEnableTrack on, opt-in set for pairing-1 and
 * fine location granted. The first test asks for the tracking state, feeds two simulated GPS fixes
 * 61 seconds apart, uploads them, and checks that the server's behavioral endpoint got both
 * latitudes in order. The second test checks that no location listener is registered when opt-in
 * is off, or when the user may not share location.
 */
package location

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.os.UserManager
import com.bravora.android.sdk.api.models.response.UserSettingsResponse
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import prefs2.PreferenceStore
import signin.SignInServer
import testsupport.TestServer

@RunWith(RobolectricTestRunner::class)
class LocationTrackerTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: SignInServer
    private lateinit var device: SignInServer.Account
    /**
     * This is a getter, so each use looks up the shadow of the current LocationManager afresh.
     */
    private val locationManager get() = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

    @Before
    fun setUp() {
        server = TestServer.start()
        device = TestServer.storeAccount(server, settings = UserSettingsResponse(isEnableTrack = true))
        PreferenceStore.setMiranaOptInEnabled(true, "pairing-1")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @After
    fun tearDown() {
        TestServer.stop(server)
    }

    private fun location(lat: Double, lng: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        // Accuracy, wall time and elapsed-realtime are filled in so the fix is a complete GPS
        // reading stamped when it is made.
        latitude = lat; longitude = lng; accuracy = 5f; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    @Test
    fun collectsTwoLocationsAndUploadsThem() {
        var state: Boolean? = null
        LocationTracker.instance.requestTrackingState { state = it }
        val deadline = System.currentTimeMillis() + 5000
        // Each pass advances Robolectric's clock by 20 ms, while the wall clock caps the wait at 5
        // seconds.
        while (state == null && System.currentTimeMillis() < deadline) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        assertEquals(true, state)

        // Resetting makes the tracker start again under the settings made in setUp, before any fix
        // arrives.
        LocationTracker.resetTracking()
        locationManager.simulateLocation(location(52.37, 4.89))
        // The second fix comes 61 seconds of looper time after the first; the upload must still
        // hold both.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        locationManager.simulateLocation(location(52.38, 4.90))
        shadowOf(Looper.getMainLooper()).idle()
        val calls = mutableListOf<String>()
        LocationTracker.uploadBehaviouralData(app, object : LocationTracker.TrackingCallback {
            override fun onStarted() { calls += "started" }
            override fun onResult(success: Boolean) { calls += "result $success" }
        })
        shadowOf(Looper.getMainLooper()).idle()
        // The callback must report started first, then one successful result.
        assertEquals(listOf("started", "result true"), calls)
        // This waits in real time, up to the same deadline set at the start of the test, for the
        // server to record the upload.
        while (device.uploads.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        // single() fails unless exactly one upload reached the server.
        val locations = device.uploads.single().getAsJsonObject("types").getAsJsonArray("locations")
        assertEquals(listOf(52.37, 52.38), locations.map { it.asJsonObject["latitude"].asDouble })
    }

    @Test
    fun trackingOffOrRestrictedCollectsNothing() {
        PreferenceStore.setMiranaOptInEnabled(false, "pairing-1")
        LocationTracker.resetTracking()
        // Opt-in off must leave the shadow LocationManager with no registered update listener.
        assertEquals(0, locationManager.locationUpdateListeners.size)

        PreferenceStore.setMiranaOptInEnabled(true, "pairing-1")
        // The restriction is set for the current process's user, with opt-in switched back on, so
        // only the restriction can stop collection.
        shadowOf(app.getSystemService(UserManager::class.java)).setUserRestriction(android.os.Process.myUserHandle(), UserManager.DISALLOW_SHARE_LOCATION, true)
        LocationTracker.resetTracking()
        assertEquals(0, locationManager.locationUpdateListeners.size)
    }
}
