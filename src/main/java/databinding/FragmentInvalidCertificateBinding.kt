/*
 * Binds fragment_invalid_certificate to its title and message text views.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bravora.mfa.R

/** Hand-written view binding for res/layout/fragment_invalid_certificate.xml. */
class FragmentInvalidCertificateBinding private constructor(
    val root: View,
    val title: TextView,
    val message: TextView,
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): FragmentInvalidCertificateBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentInvalidCertificateBinding {
            // Passing false keeps inflate's result as the layout root, which bind expects.
            val root = inflater.inflate(R.layout.fragment_invalid_certificate, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * No cast on the root: any view type works as long as it contains title and message.
         */
        @JvmStatic
        fun bind(view: View) = FragmentInvalidCertificateBinding(
            view,
            view.findViewById(R.id.title),
            view.findViewById(R.id.message),
        )
    }
}
