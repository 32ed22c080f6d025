/*
 * Inflates view_header straight into a given parent and binds the header title found there; the
 * parent becomes the binding root.
 */
package databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import com.bravora.mfa.R
import com.soldenix.common.ui.views.ItsMeTextView

/** Hand-written view binding for res/layout/view_header.xml (a <merge> inflated into a HeaderView). */
class ViewHeaderBinding private constructor(
    val root: ViewGroup,
    val title: ItsMeTextView,
) {
    /** The same text view as title, under the name the quick access screen reads. */
    val textHeader: ItsMeTextView get() = title

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup): ViewHeaderBinding {
            // A merge layout has no root of its own, so it must be inflated attached, and its
            // children become children of parent.
            inflater.inflate(R.layout.view_header, parent, true)
            return bind(parent)
        }

        /**
         * findViewById searches the whole parent, so it returns the first headerTitle found below
         * it.
         */
        @JvmStatic
        fun bind(view: ViewGroup): ViewHeaderBinding = ViewHeaderBinding(view, view.findViewById(R.id.headerTitle))
    }
}
