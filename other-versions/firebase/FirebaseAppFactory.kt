/*
 * Creates a named f_2 instance from an o_2 builder with Crashlytics collection turned off, and
 * wraps that instance, or null, in a FirebaseTokenManager.
 */
package firebase

import android.content.Context
import com.google.firebase.crashlytics.FirebaseCrashlytics
import ff.f_2
import ff.o_2
import logging.AppLogger

class FirebaseAppFactory {
    fun createFirebaseApp(context: Context): FirebaseTokenManager {
        val options = o_2.b_2()
        options.b("Empty")
        options.c("Empty")
        options.d("Empty")

        val firebaseApp = try {

            f_2.s(context, options.a(), "JPMC_FIREBASE_APP")
            .apply {
                j(FirebaseCrashlytics::class.java).setCrashlyticsCollectionEnabled(false)
            }
        } catch (e: Exception) {
            AppLogger.error("Could not initialize JPMC firebase app, cause: ${e.message ?: "no message"}")
            // Any exception during creation is logged and gives a null app, so the returned
            // manager skips all Firebase work.
            null
        }

        return FirebaseTokenManager(firebaseApp)
    }
}
