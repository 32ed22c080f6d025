/*
 * Every dialog is built by createDialog, which returns it unshown; show, showMessage and
 * showDialog show it at once, and the Fragment wrappers get their Context through require calls,
 * which throw when the fragment is detached.
 */
package com.soldenix.common

import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import callbacks.DialogClickListener
import com.bravora.mfa.R
import com.soldenix.common.localization.LocalizedStrings
import com.soldenix.common.ui.BaseActivity

/** The app's one dialog helper: alerts and confirmations, and progress with a message. */
object DialogHelper {

    /**
     * An alert with the given texts; a button shows only when its text is given (OK when no
     * button text at all). The positive button calls listener.clickOk() and onOk, the negative one
     * listener.clickCancel(); warningTextColor colors the positive button.
     */
    fun createDialog(
        context: Context,
        title: String? = null,
        message: String? = null,
        positiveButtonText: String? = null,
        negativeButtonText: String? = null,
        icon: Drawable? = null,
        cancelable: Boolean = true,
        listener: DialogClickListener? = null,
        warningTextColor: Int? = null,
        onOk: (() -> Unit)? = null
    ): AlertDialog {
        // The positive button is always set, falling back to the localised OK text, so even a call
        // with no texts yields one OK button; a null title or message leaves that part out.
        val builder = AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setIcon(icon)
            .setCancelable(cancelable)
            .setPositiveButton(positiveButtonText ?: LocalizedStrings.string(R.string.dialog_btn_ok)) { _, _ ->
                listener?.clickOk()
                // clickOk runs before onOk, and AlertDialog then dismisses itself.
                onOk?.invoke()
            }
        // The negative button is added only when text is given; cancelling by back or an outside
        // touch never calls clickCancel.
        negativeButtonText?.let { builder.setNegativeButton(it) { _, _ -> listener?.clickCancel() } }
        val dialog = builder.create()
        // Buttons exist only once the dialog is shown, hence the show listener; a caller that sets
        // its own OnShowListener on the result replaces this one and loses the color.
        warningTextColor?.let { color ->
            dialog.setOnShowListener { dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(color) }
        }
        return dialog
    }

    /** Shows (true) or hides the activity's progress, then the message, if any, in an alert. */
    fun show(activity: FragmentActivity, loading: Boolean, message: String? = null) {
        (activity as? BaseActivity)?.show(loading)
        // The alert appears even when the activity is not a BaseActivity, in which case the
        // progress step is skipped.
        message?.let { createDialog(activity, message = it).show() }
    }

    fun showMessage(fragment: Fragment, loading: Boolean, message: String? = null) =
        show(fragment.requireActivity(), loading, message)

    fun showDialog(fragment: Fragment, message: String, buttonText: String) {
        createDialog(fragment.requireContext(), message = message, positiveButtonText = buttonText).show()
    }
}
