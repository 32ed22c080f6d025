/*
 * A token exists from first use. initialise swaps in a new random UUID, so later uploads carry the
 * new one.
 */
package sensors

import java.util.UUID

/** The collection session: its token goes with each behavioural upload as the CSRF token. */
object SensorSession {
    private var token: String = UUID.randomUUID().toString()

    fun initialise() {
        token = UUID.randomUUID().toString()
    }

    fun csrfToken() = token
}
