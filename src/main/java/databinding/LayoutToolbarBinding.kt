/*
 * Binds the shared toolbar include: an AppBarLayout root, its MaterialToolbar and a title text
 * view. Other bindings call bind on the include's view instead of inflating it.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bravora.mfa.R
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.soldenix.common.ui.views.ItsMeTextView

/** Hand-written view binding for res/layout/layout_toolbar.xml (the shared toolbar include). */
class LayoutToolbarBinding private constructor(
    val root: AppBarLayout,
    val toolbar: MaterialToolbar,
    val toolbarTitle: ItsMeTextView,
) {
    /**
     * A second name for toolbarTitle that returns the same view instance.
     */
    val toolbarTitleView: ItsMeTextView get() = toolbarTitle

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): LayoutToolbarBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): LayoutToolbarBinding {
            // Inflated unattached so that the AppBarLayout root, not the parent, is handed to
            // bind.
            val root = inflater.inflate(R.layout.layout_toolbar, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * The include's root must be an AppBarLayout or the cast throws.
         */
        @JvmStatic
        fun bind(view: View): LayoutToolbarBinding = LayoutToolbarBinding(
            view as AppBarLayout,
            view.findViewById(R.id.toolbar),
            view.findViewById(R.id.toolbarTitle),
        )
    }
}
