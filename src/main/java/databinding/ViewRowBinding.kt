/*
 * Inflates view_row into a given parent and binds its title and value text views, with the parent
 * as root.
 */
package databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import com.bravora.mfa.R
import com.soldenix.common.ui.views.ItsMeTextView

/** Hand-written view binding for res/layout/view_row.xml (a <merge> inflated into a RowView). */
class ViewRowBinding private constructor(
    val root: ViewGroup,
    val title: ItsMeTextView,
    val value: ItsMeTextView,
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup): ViewRowBinding {
            // A merge layout must be attached when inflated; its children land directly in parent,
            // which is why bind receives parent.
            inflater.inflate(R.layout.view_row, parent, true)
            return bind(parent)
        }

        @JvmStatic
        fun bind(view: ViewGroup): ViewRowBinding =
            ViewRowBinding(view, view.findViewById(R.id.rowTitle), view.findViewById(R.id.rowValue))
    }
}
