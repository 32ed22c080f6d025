/*
 * Builds a new SimpleDateFormat on each call, so concurrent callers never share a formatter;
 * Locale.US keeps the digits ASCII.
 */
package dateutils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateFormatter {
    /** The date in UTC as ISO 8601 with milliseconds, e.g. 2026-01-31T10:00:00.000Z. */
    fun dateToISO8601(date: Date): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(date)
}
