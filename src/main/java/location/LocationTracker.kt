/*
 * Drives behavioural tracking: starting, pausing, restarting and resetting BehaviouralDataManager,
 * scheduling fetches through ApiService, requesting location permissions and uploading collected
 * sensor, location and Wi-Fi data. Nearly every entry point returns at once when
 * AppRestrictions.isRestricted() is true; isTrackingEnabled and anyTrackingEnabled do not check
 * it. Tracking counts as enabled for an account only when its server settings enable it and the
 * local opt-in flag for its pairing UID is set. An upload reads the CSRF token and encryption
 * flags, collects data on an IO thread, maps each batch into a request and sends it from a
 * coroutine while the callback reports start and end.
 */
package location

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import api.ApiService
import behavioural.BehaviouralDataManager
import com.bravora.android.sdk.api.account.ItsMeAccount
import com.bravora.android.sdk.api.models.BehavioralTypes
import com.bravora.android.sdk.api.models.MiranaMeta
import com.bravora.android.sdk.api.models.request.UserBehavioralRequest
import com.bravora.android.sdk.api.models.response.UserSettingsResponse
import com.soldenix.common.AppRestrictions
import com.soldenix.common.ItsMeApplication
import dateutils.DateFormatter
import fct.FctIdGenerator
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import data.AccountRepository
import logging.AppLog
import permissions.PermissionDispatcher
import permissions.PermissionRequest
import prefs2.PreferenceStore
import privacy.BehaviouralMapper
import secureauth.android.token.BuildConfig
import sensors.SensorSession

object LocationTracker {
    /**
     * Returns the object itself, so callers using instance and callers using LocationTracker
     * directly share the same state.
     */
    val instance get() = this

    /**
     * One minute in milliseconds (60000), added to the current time to get the next fetch time.
     */
    private val notificationNextFetch = TimeUnit.MINUTES.toMillis(1)

    private fun initialise() {
        if (AppRestrictions.isRestricted()) return
        BehaviouralDataManager.apply {
            // The manager is prepared and registered before the next fetch is scheduled and the
            // sensor session is initialised.
            prepare()
            register()
        }
        scheduleNextFetch()
        SensorSession.initialise()
    }

    @SuppressLint("CheckResult")
    private fun scheduleNextFetch() {
        if (AppRestrictions.isRestricted()) return
        // For example, if now is 12:00:00.000, the fetch time is 12:01:00.000, formatted as ISO
        // 8601.
        val fetchTime = DateFormatter.dateToISO8601(Date(System.currentTimeMillis() + notificationNextFetch))
        // The result is subscribed with an empty handler, so nothing here reacts to the schedule
        // response.
        ApiService
            .scheduleFetch(15, fetchTime, "location_fetch", true)
            .observeOn(Schedulers.io())
            .subscribeOn(Schedulers.io())
            .subscribe { }
    }

    @SuppressLint("CheckResult")
    private fun scheduleImmediateFetch() {
        if (AppRestrictions.isRestricted()) return
        // Uses the current time with no offset, unlike scheduleNextFetch.
        val fetchTime = DateFormatter.dateToISO8601(Date(System.currentTimeMillis()))
        ApiService
            .scheduleFetch(-1, fetchTime, "location_fetch", false)
            .observeOn(Schedulers.io())
            .subscribeOn(Schedulers.io())
            .subscribe { }
    }


    fun restart() {
        if (AppRestrictions.isRestricted()) return
        // resetTracking may first schedule an immediate fetch and resets and starts the manager,
        // and only then is the manager restarted.
        resetTracking()
        BehaviouralDataManager.restart()
    }


    fun stop() {
        if (AppRestrictions.isRestricted()) return
        BehaviouralDataManager.stopTracking()
    }

    fun startService(itsMeApplication: ItsMeApplication) {
        if (AppRestrictions.isRestricted()) return
        // The application is attached before start is called on the returned manager.
        BehaviouralDataManager.attach(itsMeApplication).start()
    }

    fun isTrackingEnabled(account: ItsMeAccount): Boolean {
        val userSettings: UserSettingsResponse? = account.userSettings()

        // A null settings response or a null flag gives false through the safe call compared with
        // true.
        if (userSettings?.isEnableTrack == true &&
            PreferenceStore.isMiranaOptInForAccount(account)
        )
            return true
        return false
    }

    fun requestTrackingState(callback: (Boolean) -> Unit) {
        if (AppRestrictions.isRestricted()) return
        // Each call creates a new IO scope. The result is delivered on the main dispatcher, and
        // when restricted the callback is never invoked.
        CoroutineScope(Dispatchers.IO).launch {
            val enabled = anyTrackingEnabled(AccountRepository.accounts())
            withContext(Dispatchers.Main) { callback(enabled) }
        }
    }

    /**
     * Stops at the first enabled account. An empty list gives false.
     */
    fun anyTrackingEnabled(accounts: List<ItsMeAccount>): Boolean {
        accounts.forEach {
            if (isTrackingEnabled(it))
                return true
        }
        return false
    }

    fun refreshFct() {
        if (AppRestrictions.isRestricted()) return
        // Overwrites the stored value with a freshly generated one on every call.
        PreferenceStore.setMiranaFctReceived(FctIdGenerator.generate())
    }

    @SuppressLint("CheckResult")
    fun uploadBehaviouralData(context: Context, callback: TrackingCallback? = null) {
        if (AppRestrictions.isRestricted()) return
        if (PreferenceStore.currentState.isEnabled() == false) return
        BehaviouralDataManager.run {
            // The token is read once, before collection starts, and every request built below
            // reuses it.
            val csrf = sessionInfo().csrfToken()
            // Data is marked encrypted only when all three sources report encryption. If any one
            // is not encrypted, the flag is false.
            val isEncrypted = isSensorDataEncrypted() && isLocationDataEncrypted() && isWifiDataEncrypted()
            // Each emitted pair produces its own session refresh, onStarted call and upload. An
            // error ends the stream with onResult(false), and completion ends it with
            // onResult(true).
            collectBehaviouralData()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                    { pair ->
                        val meta = MiranaMeta().apply {
                            appVersion = BuildConfig.VERSION_CODE
                            dataVersion = 30
                            this.isEncrypted = isEncrypted
                        }
                        val (fctId, snapshot) = pair
                        val types = BehavioralTypes(
                            BehaviouralMapper.mapSensors(snapshot.behaviouralData().sensors()),
                            BehaviouralMapper.mapLocations(snapshot.behaviouralData().locations()),
                            BehaviouralMapper.mapWifi(snapshot.behaviouralData().wifi())
                        )
                        val request = UserBehavioralRequest(types, csrf, meta)

                        // The refresh is started without waiting for it, and the upload below runs
                        // regardless of its result.
                        ApiService.refreshSession()
                            .subscribe { }

                        callback?.onStarted()

                        CoroutineScope(Dispatchers.IO).launch {
                            // Blocks an IO coroutine thread until the upload finishes. Its outcome
                            // does not reach the callback, whose onResult reflects only the
                            // collection stream.
                            ApiService.uploadBehaviouralData(request).blockingGet()
                        }
                    },
                    { callback?.onResult(false) },
                    {
                        // Runs once when the collection stream completes, after every emitted
                        // batch has been handed to its coroutine.
                        AppLog.e("completed: ")
                        callback?.onResult(true)
                    }
                )
        }
    }

    fun pause() {
        if (AppRestrictions.isRestricted()) return
        BehaviouralDataManager.pause()
    }


    @SuppressLint("InlinedApi")
    fun requestLocationPermissions(activity: Activity) {
        if (AppRestrictions.isRestricted()) return
        PermissionDispatcher.dispatch(
            PermissionRequest(activity)
                .withPermissions(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION
                    )
                )
                .withListener(LocationPermissionHandler())
        )
    }

    fun fetchIfNeeded() {
        if (AppRestrictions.isRestricted()) return
        // An immediate fetch is scheduled only when ApiService reports one is needed, so repeated
        // calls do not always hit the server.
        if (ApiService.isFetchNeeded()) {
            scheduleImmediateFetch()
        }
    }

    fun resetTracking() {
        if (AppRestrictions.isRestricted()) return
        // The fetch check runs before reset and start, and the manager is always reset before
        // being started again.
        fetchIfNeeded()
        BehaviouralDataManager.apply {
            reset()
            start()
        }
    }

    /**
     * Called back from uploadBehaviouralData: onStarted once per emitted batch, and onResult once
     * when the stream ends.
     */
    interface TrackingCallback {
        fun onStarted()

        fun onResult(success: Boolean)
    }
}
