/*
 * Any granted entry, e.g. coarse but not fine, restarts LocationTracker; an empty or all-denied
 * map stops it.
 */
package location

import permissions.PermissionRequest

/** Starts collecting once a location permission is granted, stops when none is. */
class LocationPermissionHandler : PermissionRequest.Listener {
    override fun onResult(granted: Map<String, Boolean>) {
        if (granted.values.any { it }) LocationTracker.restart() else LocationTracker.stop()
    }
}
