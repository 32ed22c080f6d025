/*
 * Binds fragment_passcode: a slide frame, the ten digit keys gathered into one list, a delete key
 * and a skip button.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.bravora.mfa.R

/** Hand-written view binding for res/layout/fragment_passcode.xml; keys[d] is the key of digit d. */
class FragmentPasscodeBinding private constructor(
    val root: LinearLayout,
    val passcodeSlide: FrameLayout,
    val keys: List<Button>,
    val keyDelete: Button,
    val buttonSkip: Button,
) {
    companion object {
        /**
         * Ordered so that index d holds the id of key d. map in bind keeps this order, so keys[7]
         * is the button with id key7.
         */
        private val KEY_IDS = intArrayOf(
            R.id.key0, R.id.key1, R.id.key2, R.id.key3, R.id.key4,
            R.id.key5, R.id.key6, R.id.key7, R.id.key8, R.id.key9,
        )

        @JvmStatic
        fun inflate(inflater: LayoutInflater): FragmentPasscodeBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentPasscodeBinding {
            // attach is false so inflate returns the LinearLayout root that bind casts.
            val root = inflater.inflate(R.layout.fragment_passcode, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * map builds a new ten-button list on each bind, in KEY_IDS order.
         */
        @JvmStatic
        fun bind(view: View): FragmentPasscodeBinding = FragmentPasscodeBinding(
            view as LinearLayout,
            view.findViewById(R.id.passcodeSlide),
            KEY_IDS.map { view.findViewById<Button>(it) },
            view.findViewById(R.id.keyDelete),
            view.findViewById(R.id.buttonSkip),
        )
    }
}
