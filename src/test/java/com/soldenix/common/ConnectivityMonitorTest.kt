/*
 * Checks ConnectivityMonitor against Robolectric's shadow ConnectivityManager. isOnline follows
 * the active network info. onlineStatus emits through a network callback it registers, and
 * disposing the subscription unregisters that callback.
 */
package com.soldenix.common

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class ConnectivityMonitorTest {
    private val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)

    @Test
    fun onlineStatusFollowsConnectivityManager() {
        assertTrue(ConnectivityMonitor.instance.isOnline())
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
        assertFalse(ConnectivityMonitor.isOnline())

        val seen = mutableListOf<Boolean>()
        // The first false is the state at subscription time, since the active network was set as
        // disconnected above.
        val subscription = ConnectivityMonitor.instance.onlineStatus().subscribe { seen += it }
        val network = ShadowNetwork.newInstance(1)
        shadowOf(manager).networkCallbacks.forEach { it.onAvailable(network) }
        // A repeated onAvailable adds no second true, so the expected list holds one true.
        shadowOf(manager).networkCallbacks.forEach { it.onAvailable(network) }
        shadowOf(manager).networkCallbacks.forEach { it.onLost(network) }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(false, true, false), seen)

        subscription.dispose()
        // No callbacks remain once the only subscription is disposed.
        assertTrue(shadowOf(manager).networkCallbacks.isEmpty())
    }
}
