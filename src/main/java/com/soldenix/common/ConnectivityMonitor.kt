/*
 * Two unrelated pieces of shared state live in one singleton: connectivity, read through a
 * ConnectivityManager fetched from the application on each use, and menuItems, a mutable list
 * shared by every caller.
 */
package com.soldenix.common

import android.net.ConnectivityManager
import android.net.Network
import com.soldenix.common.model.DynamicMenu
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * The device's network state from Android's ConnectivityManager; also holds the menu items of the
 * main screen's bottom bar, which MainActivity builds and the More screen lists.
 */
object ConnectivityMonitor {
    val instance get() = this

    /**
     * A plain MutableList with no locking; every caller of the singleton sees and changes the same
     * items.
     */
    val menuItems: MutableList<DynamicMenu> = mutableListOf()

    private val manager: ConnectivityManager
        get() = ItsMeApplication.instance.getSystemService(ConnectivityManager::class.java)

    @Suppress("DEPRECATION")
    fun isOnline(): Boolean = manager.activeNetworkInfo?.isConnected == true

    /** The online state now, then each change of the default network, on the main thread. */
    fun observeConnectivity(): Observable<Boolean> = Observable.create<Boolean> { emitter ->
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = emitter.onNext(true)
            override fun onLost(network: Network) = emitter.onNext(false)
        }
        // The current state goes out first; for an existing network, onAvailable then repeats true
        // right after registration, and distinctUntilChanged drops that repeat.
        emitter.onNext(isOnline())
        manager.registerDefaultNetworkCallback(callback)
        // Each subscriber registers its own callback, and that callback is removed when its
        // subscription is disposed.
        emitter.setCancellable { manager.unregisterNetworkCallback(callback) }
    }.distinctUntilChanged().observeOn(AndroidSchedulers.mainThread())

    fun onlineStatus(): Observable<Boolean> = observeConnectivity()
}
