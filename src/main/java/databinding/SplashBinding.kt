package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bravora.mfa.R
import android.widget.LinearLayout
import android.widget.TextView

/** Hand-written view binding for res/layout/splash.xml. */
class SplashBinding private constructor(
    val root: LinearLayout,
    val container: LinearLayout,
    val copyright: TextView,
    val version: TextView,
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): SplashBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): SplashBinding {
            // attach is false so inflate returns the layout root for bind to cast.
            val root = inflater.inflate(R.layout.splash, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * root and container are one instance; the cast throws if the layout root changes type.
         */
        @JvmStatic
        fun bind(view: View): SplashBinding = SplashBinding(
            view as LinearLayout,
            view,
            view.findViewById(R.id.copyright),
            view.findViewById(R.id.version),
        )
    }
}
