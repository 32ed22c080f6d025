/*
 * During a tab switch, save stores the outgoing fragment's state and bind seeds the incoming one;
 * saveState and restoreState carry the map across the host's own saved state.
 */
package com.soldenix.common.ui

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/** Keeps one Fragment.SavedState per tab id, so a tab's fragment comes back as it was left. */
class FragmentStateHelper(private val fragmentManager: FragmentManager) {

    private val states = HashMap<Int, Fragment.SavedState?>()

    /** Gives a fragment about to be shown for the tab id the state saved for it. */
    fun bind(fragment: Fragment, id: Int) {
        // setInitialSavedState throws for an added fragment; an id never saved yields null, so
        // that fragment starts fresh.
        if (!fragment.isAdded) fragment.setInitialSavedState(states[id])
    }

    fun save(fragment: Fragment, id: Int) {
        if (fragment.isAdded) states[id] = fragmentManager.saveFragmentInstanceState(fragment)
    }

    fun saveState(): Bundle = Bundle().apply {
        states.forEach { (id, state) -> putParcelable(id.toString(), state) }
    }

    fun restoreState(bundle: Bundle) {
        // Keys must be the numeric strings that saveState wrote, or toInt throws.
        bundle.keySet().forEach { states[it.toInt()] = bundle.getParcelable(it) }
    }
}
