/*
 * Uses the createDialog defaults, which give a cancelable alert with one OK button; requireContext
 * throws if the fragment is detached.
 */
package com.soldenix.common.alerts

import androidx.fragment.app.Fragment
import com.soldenix.common.DialogHelper

/** Shows the message in an alert with an OK button. */
fun Fragment.show(message: String) {
    DialogHelper.createDialog(requireContext(), message = message).show()
}
