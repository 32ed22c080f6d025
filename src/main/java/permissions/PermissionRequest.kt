/*
 * Builder for a permission request: withPermissions and withListener each set their field and
 * return the same object, so calls chain. Permissions start empty and the listener null until set.
 */
package permissions

import android.app.Activity

/** Which permissions to ask for from which activity, and who hears the answer. */
class PermissionRequest(val activity: Activity) {
    var permissions: Array<String> = emptyArray()
        private set
    var listener: Listener? = null
        private set

    fun withPermissions(permissions: Array<String>) = apply { this.permissions = permissions }

    fun withListener(listener: Listener) = apply { this.listener = listener }

    fun interface Listener {
        /** The answer per permission. */
        fun onResult(granted: Map<String, Boolean>)
    }
}
