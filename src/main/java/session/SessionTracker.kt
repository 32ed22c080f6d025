/*
 * A single process-wide flag, false at start, set and read through two calls.
 */
package session

/** Whether a session is being shown in front; MainActivity clears it when it resumes. */
object SessionTracker {
    private var active = false

    fun setActive(active: Boolean) {
        this.active = active
    }

    fun isActive() = active
}
