/*
 * Holds the last attached activity only weakly, so a closed screen can be collected; show and hide
 * do nothing before any attach or once it is gone.
 */
package progress

import com.soldenix.common.ui.BaseActivity
import java.lang.ref.WeakReference

/** The progress overlay of the screen in front (the last BaseActivity created or resumed). */
object ProgressIndicator {
    private var current = WeakReference<BaseActivity>(null)

    fun attach(activity: BaseActivity) {
        current = WeakReference(activity)
    }

    fun show() {
        current.get()?.show(true)
    }

    fun hide() {
        current.get()?.show(false)
    }
}
