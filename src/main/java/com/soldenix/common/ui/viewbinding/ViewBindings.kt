/*
 * Gives fragments a lazily built view binding tied to the view's lifecycle. The first read after a
 * view exists binds it, and later reads return the cached value. When the view is destroyed the
 * binding is cleared, so the next view gets a fresh one. The two extension functions and
 * FragmentViewBindings.viewBinding all build this same delegate.
 */
package com.soldenix.common.ui.viewbinding

import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/** A fragment's view binding, made by bind from its view on first use and dropped with the view. */
class FragmentViewBinding<T>(private val fragment: Fragment, private val bind: (View) -> T) : ReadOnlyProperty<Fragment, T> {
    private var binding: T? = null

    override fun getValue(thisRef: Fragment, property: KProperty<*>): T {
        binding?.let { return it }
        // Reading before onCreateView or after onDestroyView throws here, since requireView needs
        // a live view.
        val view = fragment.requireView()
        fragment.viewLifecycleOwner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                binding = null
            }
        })
        return bind(view).also { binding = it }
    }
}

fun <T> Fragment.viewBinding(bind: (View) -> T): ReadOnlyProperty<Fragment, T> = FragmentViewBinding(this, bind)

fun <T> Fragment.bind(bind: (View) -> T): ReadOnlyProperty<Fragment, T> = FragmentViewBinding(this, bind)

object FragmentViewBindings {
    fun <T> viewBinding(fragment: Fragment, bind: (View) -> T): ReadOnlyProperty<Fragment, T> = FragmentViewBinding(fragment, bind)
}
