/*
 * Lets a fragment declare its ProfileSettingsViewModel as a delegated property. Every read fetches
 * the fragment-scoped instance from ViewModelProvider and rewires it to this fragment.
 */
package com.soldenix.common.ui.profile

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

/** The fragment's view model of [type], handed the fragment and its [arguments]. */
class ViewModelDelegate<VM : ProfileSettingsViewModel>(
    private val type: KClass<VM>,
    private val arguments: () -> Bundle
) : ReadOnlyProperty<Fragment, VM> {
    override fun getValue(thisRef: Fragment, property: KProperty<*>): VM =
        ViewModelProvider(thisRef).get(type.java).also {
            // Both values are set on every read, so after recreation the surviving view model
            // points at the new fragment and its arguments.
            it.arguments = arguments
            it.fragment = thisRef
        }
}
