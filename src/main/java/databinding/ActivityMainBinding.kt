/*
 * Binds activity_main. Its LinearLayout root doubles as mainLayout, alongside the shared toolbar
 * include and a frame that wraps the bottom navigation bar.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bravora.mfa.R
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.google.android.material.bottomnavigation.BottomNavigationView

/** Hand-written view binding for res/layout/activity_main.xml. */
class ActivityMainBinding private constructor(
    val root: LinearLayout,
    val mainLayout: LinearLayout,
    val toolbarLayout: LayoutToolbarBinding,
    val bottomNavLayout: BottomNavLayout,
) {
    /** The frame around the bottom bar. */
    class BottomNavLayout(val root: FrameLayout) {
        /**
         * The lookup starts at the frame, so the bar must sit inside bottomNavLayout to be found.
         */
        val bottomNavigationView: BottomNavigationView = root.findViewById(R.id.bottomNavigationView)
    }

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityMainBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ActivityMainBinding {
            val root = inflater.inflate(R.layout.activity_main, parent, false)
            // Attaching happens only when asked and a parent exists; a null parent with true
            // leaves the view detached.
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * root and mainLayout are the same LinearLayout instance. The cast throws
         * ClassCastException if the layout root is another type.
         */
        @JvmStatic
        fun bind(view: View): ActivityMainBinding = ActivityMainBinding(
            view as LinearLayout,
            view,
            LayoutToolbarBinding.bind(view.findViewById(R.id.toolbarLayout)),
            BottomNavLayout(view.findViewById(R.id.bottomNavLayout)),
        )
    }
}
