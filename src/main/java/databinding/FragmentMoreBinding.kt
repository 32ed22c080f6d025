/*
 * Binds fragment_more, whose whole layout is a single RecyclerView.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bravora.mfa.R
import androidx.recyclerview.widget.RecyclerView

/** Hand-written view binding for res/layout/fragment_more.xml. */
class FragmentMoreBinding private constructor(
    val root: RecyclerView,
    val list: RecyclerView,
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): FragmentMoreBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentMoreBinding {
            // attach is false so the returned view is the RecyclerView itself.
            val root = inflater.inflate(R.layout.fragment_more, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * root and list are the same RecyclerView; the cast throws ClassCastException if the
         * layout root is anything else.
         */
        @JvmStatic
        fun bind(view: View): FragmentMoreBinding = FragmentMoreBinding(
            view as RecyclerView,
            view,
        )
    }
}
