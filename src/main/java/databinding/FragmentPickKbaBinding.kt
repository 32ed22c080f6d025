/*
 * Binds fragment_pick_kba: a title, a LinearLayout named questionList and a skip button, all under
 * a LinearLayout root.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.bravora.mfa.R

/** Hand-written view binding for res/layout/fragment_pick_kba.xml. */
class FragmentPickKbaBinding private constructor(
    val root: LinearLayout,
    val stepTitle: TextView,
    val questionList: LinearLayout,
    val btnStepSkip: Button,
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): FragmentPickKbaBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentPickKbaBinding {
            // Inflated unattached so that bind gets the layout root; attaching is a separate,
            // optional step.
            val root = inflater.inflate(R.layout.fragment_pick_kba, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * The cast throws if the layout root is not a LinearLayout.
         */
        @JvmStatic
        fun bind(view: View) = FragmentPickKbaBinding(
            view as LinearLayout,
            view.findViewById(R.id.stepTitle),
            view.findViewById(R.id.questionList),
            view.findViewById(R.id.btnStepSkip),
        )
    }
}
