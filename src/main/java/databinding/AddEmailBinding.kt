/*
 * Binds fragment_add_email: a heading text, the email input and the add and skip buttons, all
 * found under one LinearLayout root.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.bravora.mfa.R

/** Hand-written view binding of res/layout/fragment_add_email.xml. */
class AddEmailBinding private constructor(
    val root: LinearLayout,
    val tvAddAlternativeEmailAddress: TextView,
    val editEmail: EditText,
    val btnAddEmail: Button,
    val btnSkip: Button,
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): AddEmailBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): AddEmailBinding {
            // Inflated unattached so that root is the layout's own LinearLayout and not the
            // parent, which bind would fail to cast.
            val root = inflater.inflate(R.layout.fragment_add_email, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * Each view is found by id below the root; the cast requires the layout root to be a
         * LinearLayout.
         */
        @JvmStatic
        fun bind(view: View) = AddEmailBinding(
            view as LinearLayout,
            view.findViewById(R.id.tvAddAlternativeEmailAddress),
            view.findViewById(R.id.editEmail),
            view.findViewById(R.id.btnAddEmail),
            view.findViewById(R.id.btnSkip),
        )
    }
}
