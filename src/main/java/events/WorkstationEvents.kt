/*
 * One shared PublishSubject, so later subscribers miss refresh requests pushed before they
 * subscribed.
 */
package events

import io.reactivex.subjects.PublishSubject

/** Pushes asking the workstation list to refresh. */
object WorkstationEvents {
    private val refresh = PublishSubject.create<Boolean>()

    fun refreshSubject() = refresh
}
