/*
 * Gives screens that only show a title one shared body: a subclass passes a string resource id,
 * and the fragment or activity fills screenTitle in plain_screen with that string run through
 * LocalizedStrings.string. The fragment's layout comes from its BaseFragment constructor argument,
 * while the activity sets its own layout in onCreate.
 */
package com.soldenix.common.ui

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.bravora.mfa.R
import com.soldenix.common.localization.LocalizedStrings

/** A screen that the app only opens and whose content it never describes: it shows its title. */
abstract class PlainScreenFragment(private val titleId: Int) : BaseFragment(R.layout.plain_screen) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.screenTitle).text = LocalizedStrings.string(getString(titleId))
    }
}

/** An activity that the app only opens: it shows its title. */
abstract class PlainScreenActivity(private val titleId: Int) : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.plain_screen)
        // This has to follow setContentView, because before it the activity has no screenTitle to
        // find.
        findViewById<TextView>(R.id.screenTitle).text = LocalizedStrings.string(getString(titleId))
    }
}
