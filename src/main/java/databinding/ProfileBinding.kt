/*
 * Binds fragment_profile: the shared toolbar include, an OfflineView and a RecyclerView under a
 * LinearLayout root.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.bravora.mfa.R
import com.soldenix.common.ui.views.OfflineView

/** Hand-written view binding of res/layout/fragment_profile.xml (ProfileFragment). */
class ProfileBinding private constructor(
    val root: LinearLayout,
    val toolbarContainer: LayoutToolbarBinding,
    val offlineView: OfflineView,
    val recyclerView: RecyclerView,
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ProfileBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ProfileBinding {
            // Inflated unattached so that bind receives the LinearLayout root and not the parent.
            val root = inflater.inflate(R.layout.fragment_profile, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * The toolbar goes through LayoutToolbarBinding, whose cast requires the view with id
         * toolbarContainer to be an AppBarLayout.
         */
        @JvmStatic
        fun bind(view: View) = ProfileBinding(
            view as LinearLayout,
            LayoutToolbarBinding.bind(view.findViewById(R.id.toolbarContainer)),
            view.findViewById(R.id.offlineView),
            view.findViewById(R.id.recyclerView),
        )
    }
}
