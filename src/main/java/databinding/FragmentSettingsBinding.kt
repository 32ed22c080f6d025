/*
 * Binds fragment_settings and resolves every view in property initializers when bind constructs
 * it. The toolbar include is first bound through LayoutToolbarBinding and then repackaged as
 * ToolbarContainer, which renames toolbarTitle to title. The remaining fields cover the profile,
 * account, general, preferences and security sections: headers, rows, switches, texts and buttons.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.bravora.mfa.R
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.switchmaterial.SwitchMaterial
import com.soldenix.common.ui.views.HeaderView
import com.soldenix.common.ui.views.ItsMeButton
import com.soldenix.common.ui.views.ItsMeTextView
import com.soldenix.common.ui.views.RowView

/** Hand-written view binding for res/layout/fragment_settings.xml. */
class FragmentSettingsBinding private constructor(val root: View) {
    /** The included layout_toolbar, read as toolbarContainer.toolbar / .title. */
    class ToolbarContainer(val root: View, val toolbar: MaterialToolbar, val title: ItsMeTextView)

    /**
     * LayoutToolbarBinding.bind casts the view with id toolbarContainer to AppBarLayout, so that
     * include must keep an AppBarLayout root. The intermediate binding is dropped once its three
     * views are copied.
     */
    val toolbarContainer = LayoutToolbarBinding.bind(root.findViewById(R.id.toolbarContainer))
        .let { ToolbarContainer(it.root, it.toolbar, it.toolbarTitle) }
    /**
     * Each initializer casts the found view to the declared type, so a view of another type makes
     * construction throw ClassCastException in bind rather than on first use.
     */
    val clProfile: FrameLayout = root.findViewById(R.id.clProfile)
    val rowProfile: RowView = root.findViewById(R.id.rowProfile)
    val headerAccount: HeaderView = root.findViewById(R.id.headerAccount)
    val recyclerSettings: RecyclerView = root.findViewById(R.id.recyclerSettings)
    val btnAddAccount: ItsMeButton = root.findViewById(R.id.btnAddAccount)
    val headerGeneral: HeaderView = root.findViewById(R.id.headerGeneral)
    /**
     * This resource id is in snake case, unlike its neighbours, so the field name and the id
     * differ.
     */
    val rowLanguage: RowView = root.findViewById(R.id.row_language)
    val headerPreferences: HeaderView = root.findViewById(R.id.headerPreferences)
    val switchInAppSound: SwitchMaterial = root.findViewById(R.id.switchInAppSound)
    val switchInAppVibrate: SwitchMaterial = root.findViewById(R.id.switchInAppVibrate)
    val switchItsMeLite: SwitchMaterial = root.findViewById(R.id.switchItsMeLite)
    val headerSecurity: HeaderView = root.findViewById(R.id.headerSecurity)
    val rowQuickAccess: RowView = root.findViewById(R.id.rowQuickAccess)
    val textPolicies: ItsMeTextView = root.findViewById(R.id.textPolicies)
    val textAbout: ItsMeTextView = root.findViewById(R.id.textAbout)
    val textHelp: ItsMeTextView = root.findViewById(R.id.textHelp)
    val btnDeleteDevice: ItsMeButton = root.findViewById(R.id.btnDeleteDevice)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentSettingsBinding {
            // Inflated unattached so that bind wraps the layout root itself; attaching is
            // optional.
            val root = inflater.inflate(R.layout.fragment_settings, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        // Construction runs all the initializers above, so every view is resolved by the time bind
        // returns.
        @JvmStatic
        fun bind(view: View) = FragmentSettingsBinding(view)
    }
}
