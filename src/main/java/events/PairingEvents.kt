/*
 * Two process-wide subjects: a value pushed to either reaches only observers subscribed at that
 * moment, since a PublishSubject replays nothing.
 */
package events

import io.reactivex.subjects.PublishSubject

/** Pushes about pairing, for the screens that wait on them. */
object PairingEvents {
    private val emailVerified = PublishSubject.create<Boolean>()
    private val devicePaired = PublishSubject.create<Boolean>()

    fun emailVerified() = emailVerified

    fun devicePaired() = devicePaired
}
