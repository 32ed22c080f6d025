/*
 * onCreate and each onResume attach ProgressIndicator. onResume also asks LocationTracker for a
 * fetch unless a subclass opts out, and subscribes to ApiService.errors until the matching
 * onPause. Disposables are grouped by the callback that ends them: destroy, stop or pause.
 * initViews records the toolbar and an optional error container, which setupToolbar and showError
 * use later.
 */
package com.soldenix.common.ui

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import api.ApiService
import com.bravora.android.sdk.api.errors.ErrorType
import com.bravora.android.sdk.api.errors.ItsMeError
import com.bravora.mfa.R
import com.soldenix.common.DialogHelper
import com.soldenix.common.localization.LocalizedStrings
import databinding.LayoutToolbarBinding
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import location.LocationTracker
import progress.ProgressIndicator
import secureauth.android.token.BuildConfig

/**
 * Base of every screen: toolbar setup, a progress overlay, the disposables it ends with the
 * screen, and the SDK errors reported while it is in front (routed to onError* and to the resumed
 * BaseFragments' onSDKAlwaysError).
 */
abstract class BaseActivity : AppCompatActivity() {

    /**
     * Has effect only in debug builds, where setupToolbar writes the flavor as the toolbar
     * subtitle.
     */
    open var showFlavorTag: Boolean = false
    /**
     * Set true to skip LocationTracker.fetchIfNeeded on each resume.
     */
    open var preventFetchingLocationFromBase: Boolean = false
    /** When not 0, set as the content view in onCreate. */
    open val layoutId: Int = 0

    /**
     * Each composite is cleared, not disposed, in its callback, so it stays usable for
     * subscriptions added after the screen comes back; a disposed composite would dispose new
     * additions at once.
     */
    private val disposables = CompositeDisposable()
    private val stopDisposables = CompositeDisposable()
    private val pauseDisposables = CompositeDisposable()
    /**
     * Given to initViews or found by id on the first setupToolbar call, then reused.
     */
    private var baseToolbar: Toolbar? = null
    private var mainView: View? = null
    private var errorView: View? = null
    private var progressView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ProgressIndicator.attach(this)
        if (layoutId != 0) setContentView(layoutId)
    }

    override fun onResume() {
        super.onResume()
        ProgressIndicator.attach(this)
        if (!preventFetchingLocationFromBase) LocationTracker.fetchIfNeeded()
        // Added on each resume and cleared on pause, so only one subscription exists while the
        // screen is resumed and a paused screen does not react. Errors are delivered on the main
        // thread because the handlers touch views.
        pauseDisposables.add(ApiService.errors.observeOn(AndroidSchedulers.mainThread()).subscribe(::onSdkError))
    }

    override fun onPause() {
        pauseDisposables.clear()
        super.onPause()
    }

    override fun onStop() {
        stopDisposables.clear()
        super.onStop()
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    /**
     * Both default to null, so a call without arguments forgets earlier views. The toolbar
     * overloads also reset errorView to null, which sends later errors to an alert instead.
     */
    fun initViews(mainViewContainer: View? = null, mainErrorContainer: View? = null) {
        mainView = mainViewContainer
        errorView = mainErrorContainer
    }

    fun initViews(toolbar: Toolbar, mainViewContainer: View) {
        baseToolbar = toolbar
        initViews(mainViewContainer)
    }

    fun initViews(toolbar: LayoutToolbarBinding, mainViewContainer: View) = initViews(toolbar.toolbar, mainViewContainer)

    /**
     * Shows or hides the toolbar (the one given to initViews, else R.id.toolbar) as the support
     * action bar, with its title in its R.id.toolbarTitle when it has one; with showBack the
     * navigation arrow goes back.
     */
    open fun setupToolbar(showBack: Boolean, title: String?, showToolbar: Boolean) {
        val toolbar = baseToolbar ?: findViewById<Toolbar>(R.id.toolbar) ?: return
        baseToolbar = toolbar
        setSupportActionBar(toolbar)
        toolbar.visibility = if (showToolbar) View.VISIBLE else View.GONE
        val titleView = toolbar.findViewById<TextView>(R.id.toolbarTitle)
        // The built-in title is shown only when the toolbar has no toolbarTitle view, so the title
        // never appears twice.
        supportActionBar?.setDisplayShowTitleEnabled(titleView == null)
        titleView?.text = title
        // Through the action bar, so the window title does not replace it in onPostCreate.
        supportActionBar?.title = if (titleView == null) title else ""
        if (showFlavorTag && BuildConfig.DEBUG) toolbar.subtitle = BuildConfig.FLAVOR
        supportActionBar?.setDisplayHomeAsUpEnabled(showBack)
        if (showBack) toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    /** Shows or hides the progress overlay over the content. */
    fun show(show: Boolean) {
        val content = findViewById<FrameLayout>(android.R.id.content)
        // setContentView empties android.R.id.content and detaches the bar; the parent check then
        // adds it again and avoids the exception addView throws for a view that already has a
        // parent.
        val view = progressView ?: ProgressBar(this).apply { id = R.id.progressIndicator }.also { progressView = it }
        // Added last to a FrameLayout, so it draws above the content, centered at its natural
        // size.
        if (view.parent == null) content.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        view.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun addDisposable(disposable: Disposable) {
        disposables.add(disposable)
    }

    fun Disposable.manageUntilStopped() {
        stopDisposables.add(this)
    }

    /** Inflates the view binding class T through its static inflate(LayoutInflater). */
    inline fun <reified T : Any> bindingCreate(): T =
        T::class.java.getMethod("inflate", LayoutInflater::class.java).invoke(null, layoutInflater) as T

    open fun onErrorTimeout(error: ItsMeError) {
        showError(LocalizedStrings.string(R.string.offline_view_server_offline))
    }

    open fun onErrorNoInternet(error: ItsMeError) {
        showError(LocalizedStrings.string(R.string.offline_view_no_network))
    }

    open fun onErrorDateTime(error: ItsMeError) {
        // The error code is prepended to the description with no separator.
        showError("${error.errorCode()}${LocalizedStrings.string(R.string.dialog_clock_time_not_synced_description)}")
    }

    private fun showError(message: String) {
        // Without an error container from initViews, the message goes to an alert, and
        // DialogHelper.show with false also hides the progress overlay.
        val container = errorView as? ViewGroup
        if (container == null) {
            DialogHelper.show(this, false, message)
            return
        }
        container.removeAllViews()
        container.addView(TextView(this).apply { text = message })
        container.visibility = View.VISIBLE
    }

    private fun onSdkError(error: ItsMeError) {
        // Only three error types get an activity-level reaction; NetworkError is a class checked
        // with is, while the other two match by equality.
        when (error.errorType()) {
            ErrorType.ClockNotSynced -> onErrorDateTime(error)
            ErrorType.NoConnection -> onErrorNoInternet(error)
            is ErrorType.NetworkError -> onErrorTimeout(error)
            else -> Unit
        }
        // Fragments are told of every error, whether or not the activity handled it, after the
        // activity's own reaction.
        resumedFragments(supportFragmentManager).forEach { it.onSDKAlwaysError(error) }
    }

    /**
     * Walks child managers recursively, so nested fragments count; a fragment that is not resumed
     * is skipped, but its children are still checked.
     */
    private fun resumedFragments(manager: FragmentManager): List<BaseFragment> = manager.fragments.flatMap { f: Fragment ->
        (if (f is BaseFragment && f.isResumed) listOf(f) else emptyList()) + resumedFragments(f.childFragmentManager)
    }
}
