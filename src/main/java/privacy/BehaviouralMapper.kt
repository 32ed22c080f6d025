/*
 * Sensor and Wi-Fi entries pass through unchanged. Only locations are reshaped, into maps of
 * coordinates, accuracy and an ISO 8601 time built from Location.time in epoch milliseconds.
 */
package privacy

import android.location.Location
import dateutils.DateFormatter
import java.util.Date

/** Turns collected data into the items of a behavioural upload. */
object BehaviouralMapper {

    fun mapSensors(sensors: List<Map<String, Any?>>) = sensors

    fun mapWifi(wifi: List<Map<String, Any?>>) = wifi

    fun mapLocations(locations: List<Location>): List<Map<String, Any?>> = locations.map {
        mapOf("latitude" to it.latitude, "longitude" to it.longitude, "accuracy" to it.accuracy,
            "timestamp" to DateFormatter.dateToISO8601(Date(it.time)))
    }
}
