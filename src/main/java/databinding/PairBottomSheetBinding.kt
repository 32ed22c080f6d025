/*
 * Binds pair_bottom_sheet: a title and two buttons, qr and url, looked up when the constructor
 * runs.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bravora.mfa.R
import com.soldenix.common.ui.views.ItsMeButton
import com.soldenix.common.ui.views.ItsMeTextView

/** Hand-written view binding for res/layout/pair_bottom_sheet.xml. */
class PairBottomSheetBinding private constructor(val root: View) {
    val title: ItsMeTextView = root.findViewById(R.id.title)
    val qr: ItsMeButton = root.findViewById(R.id.qr)
    val url: ItsMeButton = root.findViewById(R.id.url)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): PairBottomSheetBinding {
            // attach is false so the returned view is the sheet's root.
            val root = inflater.inflate(R.layout.pair_bottom_sheet, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        // No root cast, so any view type that contains these three ids will bind.
        @JvmStatic
        fun bind(view: View) = PairBottomSheetBinding(view)
    }
}
