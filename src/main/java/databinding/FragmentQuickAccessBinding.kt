/*
 * Binds fragment_quick_access and resolves all its views in property initializers as soon as the
 * constructor runs. The views are three headers with switches for passcode, biometrics,
 * fingerprint unlock and fast lock, a change passcode text and a disabled biometrics hint. bind
 * only wraps the given view.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bravora.mfa.R
import com.google.android.material.switchmaterial.SwitchMaterial
import com.soldenix.common.ui.views.HeaderView
import com.soldenix.common.ui.views.ItsMeTextView

/** Hand-written view binding for res/layout/fragment_quick_access.xml. */
class FragmentQuickAccessBinding private constructor(val root: View) {
    /**
     * Initializers run top to bottom during construction, so every lookup happens once, inside
     * bind.
     */
    val header1: HeaderView = root.findViewById(R.id.header1)
    val switchPasscode: SwitchMaterial = root.findViewById(R.id.switchPasscode)
    val textChangePasscode: ItsMeTextView = root.findViewById(R.id.textChangePasscode)
    val switchUseBiometrics: SwitchMaterial = root.findViewById(R.id.switchUseBiometrics)
    val textViewDisabledBiometricsHint: ItsMeTextView = root.findViewById(R.id.textViewDisabledBiometricsHint)
    val header2: HeaderView = root.findViewById(R.id.header2)
    val switchFingerprintUnlock: SwitchMaterial = root.findViewById(R.id.switchFingerprintUnlock)
    val header3: HeaderView = root.findViewById(R.id.header3)
    val switchAllowFastLock: SwitchMaterial = root.findViewById(R.id.switchAllowFastLock)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentQuickAccessBinding {
            // attach is false so inflate returns the layout root, which becomes this binding's
            // root.
            val root = inflater.inflate(R.layout.fragment_quick_access, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        // No root cast: the constructor accepts any View whose descendants carry these ids.
        @JvmStatic
        fun bind(view: View) = FragmentQuickAccessBinding(view)
    }
}
