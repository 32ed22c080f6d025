/*
 * Binds fragment_unpair to its title, message, unpair button and full unpair text, resolved in
 * property initializers when bind constructs it.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bravora.mfa.R
import com.soldenix.common.ui.views.ItsMeButton
import com.soldenix.common.ui.views.ItsMeTextView

/** Hand-written view binding for res/layout/fragment_unpair.xml. */
class FragmentUnpairBinding private constructor(val root: View) {
    /**
     * Each lookup casts to the declared view type during construction, so a layout view of another
     * type fails inside bind.
     */
    val textTitle: ItsMeTextView = root.findViewById(R.id.textTitle)
    val textMessage: ItsMeTextView = root.findViewById(R.id.textMessage)
    val buttonUnpair: ItsMeButton = root.findViewById(R.id.buttonUnpair)
    val textFullUnpair: ItsMeTextView = root.findViewById(R.id.textFullUnpair)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentUnpairBinding {
            // Passing false keeps inflate's result as the layout root, which becomes the binding
            // root.
            val root = inflater.inflate(R.layout.fragment_unpair, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(view: View) = FragmentUnpairBinding(view)
    }
}
