/*
 * Hosts the basic-mode graph in a NavHostFragment placed straight into the window's content view,
 * with no layout of its own.
 */
package com.soldenix.basic

import android.os.Bundle
import androidx.navigation.fragment.NavHostFragment
import com.bravora.mfa.R
import com.soldenix.common.ui.BaseActivity

/** Basic mode: the screens of res/xml/basic_mode_graph.xml, starting at the settings. */
class BasicModeActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the FragmentManager restores the host itself, so adding it again would
        // stack a second one on top.
        if (savedInstanceState == null) {
            val host = NavHostFragment.create(R.xml.basic_mode_graph)
            // The host is made primary so that back presses pop the graph's own back stack first.
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, host)
                .setPrimaryNavigationFragment(host)
                .commit()
        }
    }
}
