package analytics

import android.os.Bundle

/** Stand-in for the product's analytics service: it sends nothing, it only records each event in memory. */
object Analytics {
    val events = mutableListOf<Pair<String, Bundle>>()

    fun logEvent(event: String, bundle: Bundle) {
        events.add(event to bundle)
    }

    fun track(event: String, bundle: Bundle) = logEvent(event, bundle)
}
