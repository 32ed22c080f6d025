/*
 * Both calls get the input method service from the view's context. show gives the view focus
 * first, since the soft keyboard serves the focused view; hide uses the view's window token.
 */
package util

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

/** Shows and hides the soft keyboard for a view. */
object KeyboardUtils {
    private fun manager(view: View) = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    fun show(view: View) {
        view.requestFocus()
        manager(view).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    fun hide(view: View) {
        manager(view).hideSoftInputFromWindow(view.windowToken, 0)
    }
}
