/*
 * Holds one fragment's step settings, wired up on each read by ViewModelDelegate.
 */
package com.soldenix.common.ui.profile

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import profile.PairProfileListener

/**
 * An add-profile step's settings: whether it offers skip (navigation argument "showSkip") and skipping it,
 * which moves the pair flow hosting the step on.
 */
class ProfileSettingsViewModel : ViewModel() {
    /**
     * This throws until ViewModelDelegate sets it.
     */
    internal var arguments: () -> Bundle = { throw IllegalStateException("no arguments") }
    internal var fragment: Fragment? = null

    /** Throws IllegalStateException when the fragment was not opened through navigation (no arguments). */
    fun isShowSkip() = arguments().getBoolean("showSkip")

    /**
     * skip does nothing when there is no fragment or the host is not a PairProfileListener.
     */
    fun skip() {
        (fragment?.activity as? PairProfileListener)?.onEmailDone()
    }

    override fun onCleared() {
        fragment = null
    }
}
