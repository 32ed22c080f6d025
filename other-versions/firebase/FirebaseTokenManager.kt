/*
 * Holds an optional f_2 instance, uses it to turn Crashlytics collection off, and requests a token
 * through the FirebaseMessaging class, which it then stores in ApiService. When the instance is
 * null, neither method does any Firebase work.
 */
package firebase

import api.ApiService
import com.bravora.android.sdk.api.models.firebase.Firebase
import com.soldenix.common.FcmSupport
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging
import ff.f_2
import logging.AppLogger

//should have instance only if the firebase was initiated successfully, otherwise null
class FirebaseTokenManager(
    private val firebaseApp: f_2?
) {
    fun disableCrashlytics() {
        firebaseApp?.let {
            it.j(
                FirebaseCrashlytics::class.java
            )?.setCrashlyticsCollectionEnabled(false)
        }
    }

    /**
     * onCompletion is called when FCM support is disabled, when there is no app, when no
     * asynchronous result is returned, and after the result callback has handled success or
     * failure.
     */
    fun fetchToken(onCompletion: () -> Unit = {}) {
        if (!FcmSupport.isDisabled()) {
            firebaseApp?.let { firebaseApp ->
                firebaseApp.j(FirebaseMessaging::class.java)?.o()?.d {
                    // On success, a non-null token is saved under the project's enum name; on
                    // failure, only the error message is logged.
                    if (it.s()) {
                        it.o()?.let {token ->
                            AppLogger.debug("JPMC Firebase Token received")
                            ApiService.instance.setFirebaseToken(Firebase.Projects.JPMC.name, token)
                        }
                    } else {
                        AppLogger.error("Exception during JPMC token retrieve: ${it.n()?.message ?: "no message"}")
                    }
                    onCompletion()
                } ?: onCompletion()
            } ?: onCompletion()
        } else {
            onCompletion()
        }
    }
}
