/*
 * Binds fragment_pair_step as one generic form: a title, a single input field, and submit and skip
 * buttons under a LinearLayout root.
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

/** Hand-written view binding for res/layout/fragment_pair_step.xml (answer KBA, add and confirm phone). */
class FragmentPairStepBinding private constructor(
    val root: LinearLayout,
    val stepTitle: TextView,
    val stepInput: EditText,
    val btnStepSubmit: Button,
    val btnStepSkip: Button,
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): FragmentPairStepBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentPairStepBinding {
            // Inflated unattached so that the LinearLayout root, not the parent, reaches bind;
            // addView attaches it afterwards when asked.
            val root = inflater.inflate(R.layout.fragment_pair_step, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * The cast throws if the layout root is not a LinearLayout; the other four views are found
         * by id beneath it.
         */
        @JvmStatic
        fun bind(view: View) = FragmentPairStepBinding(
            view as LinearLayout,
            view.findViewById(R.id.stepTitle),
            view.findViewById(R.id.stepInput),
            view.findViewById(R.id.btnStepSubmit),
            view.findViewById(R.id.btnStepSkip),
        )
    }
}
