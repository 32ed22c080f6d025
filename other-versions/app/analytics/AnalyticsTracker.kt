/*
 * Lets callers outside coroutines record an analytics event: trackEvent runs trackEventBlock
 * inside runBlocking, so the calling thread waits until that call returns.
 */
package app.analytics

import kotlinx.coroutines.runBlocking

object AnalyticsTracker {

    fun trackEvent(
        pairingUid: String,
        application: String,
        applicationType: String,
        eventName: String = "",
        description: String = ""
    ) {
        runBlocking {
            trackEventBlock(
                eventName = eventName,
                applicationType = applicationType,
                application = application,
                description = description,
                pairingUid = pairingUid
            )
        }
    }
}
