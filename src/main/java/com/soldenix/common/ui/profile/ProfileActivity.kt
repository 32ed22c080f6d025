/*
 * Shows the signed-in user's profile in a ProfileFragment and drives its edit mode from the
 * toolbar menu. The profile either comes from the launching intent or is fetched through
 * ApiService. Either way it passes through showProfile, which stores it in UserProfileStore and
 * replaces the container's fragment. The edit and done menu items swap visibility and call
 * enterEditMode or exitEditMode on that fragment, so the menu depends on showProfile having run
 * first.
 */
package com.soldenix.common.ui.profile

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.fragment.app.Fragment
import com.bravora.android.sdk.api.models.response.UserProfileResponse
import com.bravora.mfa.R
import com.soldenix.common.localization.LocalizedStrings
import com.soldenix.common.ui.BaseActivity
import com.google.android.material.appbar.MaterialToolbar
import api.ApiService
import databinding.ActivityProfileBinding
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import progress.ProgressIndicator
import userprofile.UserProfileStore

class ProfileActivity : BaseActivity() {
    private val binding by lazy { ActivityProfileBinding.inflate(layoutInflater) }
    private var userProfile: UserProfileResponse? = null
    private lateinit var profileFragment: ProfileFragment

    override var showFlavorTag: Boolean = true

    private fun getToolbar(): MaterialToolbar {
        return findViewById<MaterialToolbar>(R.id.toolbar)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        initViews(mainViewContainer = binding.fragmentContainer, mainErrorContainer = binding.linearLayoutErrorMessages)
        super.setupToolbar(true, LocalizedStrings.string(getString(R.string.profile_edit_screen_title)), true)

        // The extras hold a nested Bundle under "ARG_USER_PROFILE", and the parcelable sits inside
        // it under the same key. If either level is missing, the profile is fetched instead.
        val bundle = intent.extras?.getBundle("ARG_USER_PROFILE")
        (bundle?.getParcelable<UserProfileResponse>("ARG_USER_PROFILE"))?.let {
            userProfile = it
            showProfile(it)
        } ?: fetchProfile()
    }

    /**
     * This is the only place profileFragment is assigned. Until it has run, the edit menu actions
     * do nothing.
     */
    private fun showProfile(profile: UserProfileResponse) {
        // On the fetch path fetchProfile has already saved the profile, so it is stored twice. On
        // the intent path it is stored only here.
        UserProfileStore.save(profile)

        profileFragment = ProfileFragment.newInstance(profile)
        showFragment(profileFragment)
        show(false)
    }

    private fun fetchProfile() {
        show(true)
        ProgressIndicator.show()
        ApiService.fetchUserProfile()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe { result ->
                ProgressIndicator.hide()
                if (result.isSuccessful()) {
                    UserProfileStore.save(userProfile = result.data())
                    showProfile(profile = result.data())
                }
            }
            .manageUntilStopped()
    }

    /**
     * replace removes whatever fragment is already in the container. The tag is the fragment's
     * class name.
     */
    private fun showFragment(fragment: Fragment) {
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.fragmentContainer, fragment, fragment.javaClass.name)
            .commit()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.profile_edit, menu)
        // Only the titles are set here. Which of the two items starts out visible is left to the
        // menu resource.
        menu?.run {
            findItem(R.id.action_profile_edit).title = LocalizedStrings.string(getString(R.string.profile_edit_item_edit))
            findItem(R.id.action_profile_stop_edit).title = LocalizedStrings.string(getString(R.string.profile_edit_item_done))
        }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The toolbar's own menu is looked up on each tap. The edit and done items are toggled as a
     * pair, so exactly one of them is visible after either action.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_profile_edit -> {
                if (!::profileFragment.isInitialized) return true
                getToolbar().menu.findItem(R.id.action_profile_edit)?.isVisible = false
                getToolbar().menu.findItem(R.id.action_profile_stop_edit)?.isVisible = true
                profileFragment.enterEditMode()
                true
            }
            R.id.action_profile_stop_edit -> {
                getToolbar().menu.findItem(R.id.action_profile_edit)?.isVisible = true
                getToolbar().menu.findItem(R.id.action_profile_stop_edit)?.isVisible = false
                profileFragment.exitEditMode()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    companion object {
        private val TAG = ProfileActivity::class.java.name
    }
}
