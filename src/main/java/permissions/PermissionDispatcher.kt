/*
 * Runs a PermissionRequest. A ComponentActivity gets a one-time result launcher whose callback
 * hands the per-permission map to the listener, and any other activity falls back to
 * ActivityCompat.requestPermissions.
 */
package permissions

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat

/** Asks for a request's permissions and hands the answer to its listener. */
object PermissionDispatcher {

    fun dispatch(request: PermissionRequest) {
        val activity = request.activity
        if (activity !is ComponentActivity) {
            ActivityCompat.requestPermissions(activity, request.permissions, 0)
            return
        }
        var launcher: ActivityResultLauncher<Array<String>>? = null
        launcher = activity.activityResultRegistry.register("permissions", ActivityResultContracts.RequestMultiplePermissions()) {
            // Unregistering inside the callback frees the key "permissions" for the next dispatch;
            // the nullable var lets the lambda refer to its own launcher.
            launcher?.unregister()
            request.listener?.onResult(it)
        }
        launcher.launch(request.permissions)
    }
}
