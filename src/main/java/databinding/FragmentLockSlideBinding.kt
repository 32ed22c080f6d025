/*
 * Binds fragment_lock_slide: a title, a prompt and a container holding ten image views, lock0 to
 * lock9, each kept as its own field.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.bravora.mfa.R

/** Hand-written view binding for res/layout/fragment_lock_slide.xml. */
class FragmentLockSlideBinding private constructor(
    val root: LinearLayout,
    val toolbarTitle: TextView,
    val lockPrompt: TextView,
    val lockContainer: LinearLayout,
    val lock0: AppCompatImageView,
    val lock1: AppCompatImageView,
    val lock2: AppCompatImageView,
    val lock3: AppCompatImageView,
    val lock4: AppCompatImageView,
    val lock5: AppCompatImageView,
    val lock6: AppCompatImageView,
    val lock7: AppCompatImageView,
    val lock8: AppCompatImageView,
    val lock9: AppCompatImageView,
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): FragmentLockSlideBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentLockSlideBinding {
            // Inflated unattached so that the returned view is the layout's LinearLayout root. A
            // parent is attached to only when attachToParent is true and parent is non-null.
            val root = inflater.inflate(R.layout.fragment_lock_slide, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * The ten image views are looked up one by one in id order, so callers address them by
         * field name and not by index. Adding an eleventh needs both a new constructor parameter
         * and a new lookup here. The cast throws if the layout root is not a LinearLayout.
         */
        @JvmStatic
        fun bind(view: View): FragmentLockSlideBinding = FragmentLockSlideBinding(
            view as LinearLayout,
            view.findViewById(R.id.toolbarTitle),
            view.findViewById(R.id.lockPrompt),
            view.findViewById(R.id.lockContainer),
            view.findViewById(R.id.lock0),
            view.findViewById(R.id.lock1),
            view.findViewById(R.id.lock2),
            view.findViewById(R.id.lock3),
            view.findViewById(R.id.lock4),
            view.findViewById(R.id.lock5),
            view.findViewById(R.id.lock6),
            view.findViewById(R.id.lock7),
            view.findViewById(R.id.lock8),
            view.findViewById(R.id.lock9),
        )
    }
}
