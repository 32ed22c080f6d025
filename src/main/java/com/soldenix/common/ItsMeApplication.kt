/*
 * Process-wide entry point: it publishes itself as instance for code without a Context, and starts
 * push, the SDK and location tracking once per process. It also keeps an in-memory login flag that
 * a lifecycle callback raises whenever MainActivity resumes.
 */
package com.soldenix.common

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import api.ApiService
import cn.jpush.android.api.JPushInterface
import com.bravora.android.sdk.api.SdkApi
import com.soldenix.common.ui.MainActivity
import location.LocationTracker

class ItsMeApplication : Application() {

    companion object {
        /**
         * Reading instance before attachBaseContext throws UninitializedPropertyAccessException,
         * as lateinit does.
         */
        lateinit var instance: ItsMeApplication
            private set
    }

    /**
     * The flag is not persisted: every new process starts with false until MainActivity resumes
     * again.
     */
    private var userLoggedIn = false

    // Set once the base context is there: manifest receivers may be made before onCreate.
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Set after super, so getSystemService and resources already work for callers such as
        // ConnectivityMonitor and AppRestrictions.
        instance = this
    }

    override fun onCreate() {
        super.onCreate()
        JPushInterface.init(this)
        SdkApi.initialize(this)
        // Runs after SdkApi.initialize on every process start, including starts caused only by a
        // push or a receiver.
        LocationTracker.startService(this)
        // The user counts as logged in once the main screen is reached, until an unpair push.
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                if (activity is MainActivity) userLoggedIn = true
            }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    fun isUserLoggedIn(): Boolean = userLoggedIn

    fun setUserLoggedIn(loggedIn: Boolean) {
        userLoggedIn = loggedIn
    }

    /** A paired account is stored and current. */
    fun hasActiveSession(): Boolean = ApiService.currentAccount() != null
}
