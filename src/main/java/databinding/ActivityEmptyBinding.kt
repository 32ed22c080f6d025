/*
 * Wraps the activity_empty layout. inflate builds the view tree, and bind finds the toolbar
 * include and the fragment container under its LinearLayout root.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bravora.mfa.R
import android.widget.FrameLayout
import android.widget.LinearLayout

/** Hand-written view binding for res/layout/activity_empty.xml. */
class ActivityEmptyBinding private constructor(
    val root: LinearLayout,
    val includedToolbar: LayoutToolbarBinding,
    val fragmentContainer: FrameLayout,
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityEmptyBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ActivityEmptyBinding {
            // Inflating with attach false makes inflate return the layout's own root rather than
            // parent, which bind needs; parent only supplies layout params.
            val root = inflater.inflate(R.layout.activity_empty, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * The view with id includedToolbar goes through LayoutToolbarBinding.bind, which casts it
         * to AppBarLayout, so that include must keep an AppBarLayout root.
         */
        @JvmStatic
        fun bind(view: View): ActivityEmptyBinding = ActivityEmptyBinding(
            view as LinearLayout,
            LayoutToolbarBinding.bind(view.findViewById(R.id.includedToolbar)),
            view.findViewById(R.id.fragmentContainer),
        )
    }
}
