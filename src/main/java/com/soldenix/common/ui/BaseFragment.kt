/*
 * View-scoped disposables end in onDestroyView and pause-scoped ones in onPause; progress goes
 * through the host BaseActivity and is silently skipped for any other host.
 */
package com.soldenix.common.ui

import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import bottomsheet.BottomSheetFragment
import com.bravora.android.sdk.api.errors.ItsMeError
import com.google.android.material.snackbar.Snackbar
import com.soldenix.common.DialogHelper
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * Base of the app's fragments: disposables ended with the view or at pause, progress through the
 * host BaseActivity, messages in an alert and an action message in a Snackbar.
 */
abstract class BaseFragment(@LayoutRes layoutId: Int) : Fragment(layoutId) {

    /**
     * Cleared, not disposed, at onDestroyView, because the same fragment can build a new view
     * later and add subscriptions again.
     */
    private val disposables = CompositeDisposable()
    private val pauseDisposables = CompositeDisposable()

    fun addDisposable(disposable: Disposable) {
        disposables.add(disposable)
    }

    fun manageUntilPaused(disposable: Disposable) {
        pauseDisposables.add(disposable)
    }

    override fun onPause() {
        pauseDisposables.clear()
        super.onPause()
    }

    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }

    fun showMessage(text: String?) {
        // Does nothing when detached; a null text gives an alert with only the OK button.
        context?.let { DialogHelper.createDialog(it, message = text).show() }
    }

    fun showProgress(show: Boolean) {
        (activity as? BaseActivity)?.show(show)
    }

    fun show(show: Boolean) = showProgress(show)

    fun show(show: Boolean, message: String?) {
        showProgress(show)
        message?.let { showMessage(it) }
    }

    /** A message with one action button that runs action. */
    fun showCustomMessage(message: String, button: String, action: () -> Unit) {
        // Indefinite: the Snackbar stays until its action runs or something else dismisses it;
        // requireView throws before the view exists or after it is destroyed.
        Snackbar.make(requireView(), message, Snackbar.LENGTH_INDEFINITE).setAction(button) { action() }.show()
    }

    /** The tag under which this fragment adds its bottom sheet. */
    fun sheetTag(): String = BottomSheetFragment.TAG

    /** Every SDK error reported while this fragment is resumed. */
    open fun onSDKAlwaysError(error: ItsMeError) {}
}
