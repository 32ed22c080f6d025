/*
 * Binds fragment_ble: a content LinearLayout, text views for the identifier, vendor identifier,
 * UUID and status, and start and stop buttons.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.bravora.mfa.R

/** Hand-written view binding for res/layout/fragment_ble.xml. */
class FragmentBleBinding private constructor(
    val root: View,
    val bleContent: LinearLayout,
    val bleIdentifier: TextView,
    val bleVendorIdentifier: TextView,
    val bleUuid: TextView,
    val bleStatus: TextView,
    val bleStart: Button,
    val bleStop: Button,
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): FragmentBleBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentBleBinding {
            // Inflated unattached so that bind receives the layout root itself; the addView below
            // attaches it only on request.
            val root = inflater.inflate(R.layout.fragment_ble, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * The root is kept as a plain View, so bind does no cast and accepts any root type. Only
         * the listed ids must exist below it.
         */
        @JvmStatic
        fun bind(view: View) = FragmentBleBinding(
            view,
            view.findViewById(R.id.ble_content),
            view.findViewById(R.id.ble_identifier),
            view.findViewById(R.id.ble_vendor_identifier),
            view.findViewById(R.id.ble_uuid),
            view.findViewById(R.id.ble_status),
            view.findViewById(R.id.ble_start),
            view.findViewById(R.id.ble_stop),
        )
    }
}
