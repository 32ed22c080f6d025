/*
 * Binds activity_passcode. Its CoordinatorLayout root is exposed both as root and as
 * mfaCoordinator, along with a toolbar and the frame that hosts fragments.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.bravora.mfa.R
import com.google.android.material.appbar.MaterialToolbar

/** Hand-written view binding for res/layout/activity_passcode.xml. */
class ActivityPasscodeBinding private constructor(
    val root: CoordinatorLayout,
    val mfaCoordinator: CoordinatorLayout,
    val toolbar: MaterialToolbar,
    val fragmentContainer: FrameLayout,
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityPasscodeBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ActivityPasscodeBinding {
            // attach is passed as false so the returned view is the layout root; the optional
            // addView below does the attaching.
            val root = inflater.inflate(R.layout.activity_passcode, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * The toolbar is found directly here rather than through LayoutToolbarBinding. root and
         * mfaCoordinator hold one instance.
         */
        @JvmStatic
        fun bind(view: View): ActivityPasscodeBinding = ActivityPasscodeBinding(
            view as CoordinatorLayout,
            view,
            view.findViewById(R.id.toolbar),
            view.findViewById(R.id.fragmentContainer),
        )
    }
}
