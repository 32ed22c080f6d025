// Shared test helper: the message text of the dialog the screen showed last.
package testsupport

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.shadows.ShadowDialog

/**
 * This throws if the latest dialog is missing, is not an AlertDialog, or has no message view.
 */
fun latestDialogMessage(): String =
    (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()
