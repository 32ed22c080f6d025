/*
 * Binds activity_profile: the shared toolbar include, a LinearLayout for error messages and the
 * fragment container, all under a LinearLayout root.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.bravora.mfa.R

/** Hand-written view binding of res/layout/activity_profile.xml (ProfileActivity, AccountActivity). */
class ActivityProfileBinding private constructor(
    val root: LinearLayout,
    val toolbarLayout: LayoutToolbarBinding,
    val linearLayoutErrorMessages: LinearLayout,
    val fragmentContainer: FrameLayout,
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityProfileBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ActivityProfileBinding {
            val root = inflater.inflate(R.layout.activity_profile, parent, false)
            // parent?. makes attaching a no-op when no parent is given, even if attachToParent is
            // true.
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * The return type is inferred from the constructor call. The cast throws if the layout
         * root is not a LinearLayout, and the toolbar include must have an AppBarLayout root.
         */
        @JvmStatic
        fun bind(view: View) = ActivityProfileBinding(
            view as LinearLayout,
            LayoutToolbarBinding.bind(view.findViewById(R.id.toolbarLayout)),
            view.findViewById(R.id.linearLayoutErrorMessages),
            view.findViewById(R.id.fragmentContainer),
        )
    }
}
