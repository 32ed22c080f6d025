/*
 * Shows a user's profile as a RecyclerView list of header, field, add and spacer rows, and lets
 * the user edit it. The profile either comes in through newInstance or is fetched by loadProfile.
 * loadProfile stores it in UserProfileStore and rebuilds the rows through refreshItems. The items,
 * adapter and userProfile members are internal so the result callbacks in this package can patch a
 * single row in place. Row events from ProfileEditAdapter's listener either open AccountActivity
 * in an add or confirm mode, or send a deletion or name update through runWithSecureRequest, whose
 * callback makes the API call. While the fragment is resumed, connectivity changes toggle an
 * offline banner and trigger reloads.
 */
package com.soldenix.common.ui.profile

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import com.bravora.android.sdk.api.errors.ErrorType
import com.bravora.android.sdk.api.errors.ItsMeError
import com.bravora.android.sdk.api.models.request.ContentEmptyRequest
import com.bravora.android.sdk.api.models.request.UserProfileRequest
import com.bravora.android.sdk.api.models.response.UserProfileResponse
import com.bravora.mfa.R
import com.soldenix.common.localization.LocalizedStrings
import com.soldenix.common.ui.fingerprint.runWithSecureRequest
import com.soldenix.common.ui.BaseFragment
import com.soldenix.common.ui.pair.AccountActivity
import com.soldenix.common.ui.viewbinding.viewBinding
import com.soldenix.common.ConnectivityMonitor
import com.soldenix.common.ui.views.ItsMeTextView
import listeners.ProfileEditListener
import api.ApiService
import integrity.AccountMode
import integrity.ProfileAddItem
import integrity.ProfileAddType
import integrity.ProfileEditItem
import integrity.ProfileFieldItem
import integrity.ProfileFieldType
import integrity.ProfileHeaderItem
import integrity.ProfileSpacerItem
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.asFlow
import databinding.ProfileBinding
import progress.ProgressIndicator
import requests.RequestPair
import prefs2.PreferenceStore
import userprofile.ProfileEditAdapter
import userprofile.UserProfileStore
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Locale

class ProfileFragment : BaseFragment(R.layout.fragment_profile) {

    private val binding: ProfileBinding by viewBinding(ProfileBinding::bind)
    /**
     * Positions reported by the adapter listener and held by the result callbacks index directly
     * into this list.
     */
    internal val items = mutableListOf<ProfileEditItem>()
    /**
     * Set by newInstance or by a successful loadProfile. onResume and onViewCreated check
     * isInitialized before using it.
     */
    internal lateinit var userProfile: UserProfileResponse
    /**
     * Null until setupAdapter runs. Every notify call goes through ?., so rebuilds before then
     * change only items.
     */
    internal var adapter: ProfileEditAdapter? = null
    private val connectivityManager =
        lazy { context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? }
    /**
     * Last value seen by the connectivity collector in onViewCreated. onSDKAlwaysError uses it to
     * choose the banner text. Because it starts true, the first online emission does not reload.
     */
    private var isOnline = true

    companion object {
        private val TAG = ProfileFragment::class.java.name
        /**
         * The profile is assigned directly rather than through fragment arguments. A fragment
         * recreated by the framework therefore has it uninitialized, and onViewCreated falls back
         * to loadProfile.
         */
        fun newInstance(userProfile: UserProfileResponse): ProfileFragment {
            val fragment = ProfileFragment()
            fragment.userProfile = userProfile
            return fragment
        }
    }

    private fun openAddEmail() {
        val intent = Intent(activity, AccountActivity::class.java)
        intent.putExtra("ARG_ACCOUNT_MODE", AccountMode.ADD_EMAIL)
        // The profile is wrapped in a Bundle that is itself the ARG_USER_PROFILE extra. The
        // receiver must read that Bundle first, then the parcelable inside it under the same key.
        val args = Bundle().apply { putParcelable("ARG_USER_PROFILE", userProfile) }
        intent.putExtra("ARG_USER_PROFILE", args)
        startActivity(intent)
    }

    /**
     * Blank input sends nothing. The trimmed name splits at the first space only: "Ann Marie Lee"
     * gives first "Ann" and last "Marie Lee". "Ann" alone gives an empty last name. "Ann  Lee"
     * (two spaces) gives last name " Lee", because inner spaces are not collapsed.
     */
    private fun updateName(fullName: String) {
        if (fullName.isNotBlank()) {
            val names = fullName.trim().split(" ".toRegex(), limit = 2)
            val firstName = names[0]
            val lastName = names.getOrNull(1)
            val secureData = UserProfileRequest().apply {
                this.setFirstName(firstName)
                this.setLastName(lastName ?: "")
            }
            // NameUpdateCallback receives the same request instance that is passed as secureData.
            runWithSecureRequest(
                ItsMeError("-0016"),
                secureData = secureData,
                updateCallback = NameUpdateCallback(secureData, this)
            )
        }
    }

    private fun openPhone() {
        val intent = Intent(activity, AccountActivity::class.java)
        // Any non-blank stored number opens CONFIRM_PHONE. An empty or whitespace-only number
        // opens ADD_PHONE.
        if (userProfile.phoneNumber.isNotBlank()) {
            intent.putExtra("ARG_ACCOUNT_MODE", AccountMode.CONFIRM_PHONE)
        } else {
            intent.putExtra("ARG_ACCOUNT_MODE", AccountMode.ADD_PHONE)
        }
        val args = Bundle().apply { putParcelable("ARG_USER_PROFILE", userProfile) }
        intent.putExtra("ARG_USER_PROFILE", args)
        startActivity(intent)
    }

    private fun openSecurityQuestion() {
        val intent = Intent(activity, AccountActivity::class.java)
        intent.putExtra("ARG_ACCOUNT_MODE", AccountMode.ADD_SECURITY_QUESTION)
        val args = Bundle().apply { putParcelable("ARG_USER_PROFILE", userProfile) }
        intent.putExtra("ARG_USER_PROFILE", args)
        startActivity(intent)
    }

    /**
     * Rebuilds all rows in a fixed order: name header and field; email header, one field per
     * email, and an add-email row; phone header with either the field or an add row; question
     * header with either the field or an add row; then a spacer. With two emails the phone row is
     * index 7 and the question row index 9. The result callbacks replace rows at exactly these
     * positions.
     */
    private fun refreshItems() {
        // The adapter gets the profile before the list changes, so both match when
        // notifyDataSetChanged fires.
        adapter?.setUserProfile(userProfile)
        items.clear()
        items.apply {
            add(
                ProfileHeaderItem(
                    LocalizedStrings.string(getString(R.string.profile_edit_header_name))
                )
            )
            add(ProfileFieldItem(ProfileFieldType.NAME))

            add(
                ProfileHeaderItem(
                    LocalizedStrings.string(getString(R.string.profile_edit_header_emails))
                )
            )
            userProfile.emails.forEach {
                add(ProfileFieldItem(ProfileFieldType.EMAIL, it))
            }
            add(
                ProfileAddItem(
                    LocalizedStrings.string(
                        getString(
                            R.string.profile_edit_plus_add_additional_email
                        )
                    ), ProfileAddType.EMAIL
                )
            )

            add(
                ProfileHeaderItem(
                    LocalizedStrings.string(
                        getString(R.string.profile_edit_header_phone)
                    )
                )
            )
            // Any non-empty string, including whitespace only, produces a field row rather than an
            // add row.
            if (userProfile.phoneNumber.count() > 0) {
                add(ProfileFieldItem(ProfileFieldType.PHONE))
            } else {
                add(
                    ProfileAddItem(
                        LocalizedStrings.string(
                            getString(
                                R.string.profile_edit_plus_add_phone_number
                            )
                        ), ProfileAddType.PHONE
                    )
                )
            }

            add(
                ProfileHeaderItem(
                    LocalizedStrings.string(getString(R.string.profile_edit_header_security_question))
                )
            )
            if (userProfile.question.count() > 0) {
                add(ProfileFieldItem(ProfileFieldType.QUESTION))
            } else {
                add(
                    ProfileAddItem(
                        LocalizedStrings.string(
                            getString(
                                R.string.profile_edit_plus_add_security_question
                            )
                        ), ProfileAddType.QUESTION
                    )
                )
            }
            add(ProfileSpacerItem(""))
        }
        // A full refresh is used because the row count and types can change. Afterwards the
        // fragment's own progress state is cleared.
        adapter?.notifyDataSetChanged()

        showProgress(false)
    }

    /**
     * Fetches on the io scheduler and handles the result on the main thread. Results that are not
     * successful are ignored here. A successful result replaces userProfile, persists it, rebuilds
     * the rows, then runs then before hiding the global indicator.
     */
    private fun loadProfile(then: (() -> Unit)? = null) {
        // Two indicators are raised here. The fragment's own is cleared by refreshItems and the
        // global ProgressIndicator is hidden after then.
        showProgress(true)
        ProgressIndicator.show()

        addDisposable(
            ApiService.fetchUserProfile()
                .observeOn(AndroidSchedulers.mainThread())

                .subscribeOn(Schedulers.io())
                .subscribe {
                    if (it.isSuccessful()) {
                        // A cached result leaves the offline banner as it is; only a fresh
                        // response hides it.
                        if (!it.isCached()) {
                            binding.offlineView.hide()
                        }
                        userProfile = it.data()
                        UserProfileStore.update(userProfile)
                        refreshItems()
                        then?.invoke()
                        ProgressIndicator.hide()
                    }
                }
        )
    }

    /**
     * The address goes into the secure request. EmailDeletionCallback gets the address and row
     * position so it can update the list afterwards.
     */
    private fun requestEmailDeletion(email: String, position: Int) {
        val secureData = UserProfileRequest().apply { this.setEmail(email) }
        runWithSecureRequest(
            ItsMeError("-0019"),
            updateCallback = EmailDeletionCallback(email, this, position),
            secureData = secureData
        )
    }

    /**
     * The value that runWithSecureRequest passes to updateCallback becomes the second half of a
     * RequestPair whose first half is Unit. The response goes to PhoneRemovalResultCallback, which
     * swaps the row at position and hides the indicator shown here.
     */
    private fun requestPhoneRemoval(position: Int) {
        val secureData = ContentEmptyRequest()
        runWithSecureRequest(
            ItsMeError("-0020"),
            updateCallback = {
                ProgressIndicator.show()
                addDisposable(
                    ApiService.deletePhoneNumber(
                        RequestPair(
                            Unit,
                            it
                        )
                    )
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(PhoneRemovalResultCallback(this, position))
                )
            },
            secureData = secureData
        )
    }

    /**
     * Same flow as requestPhoneRemoval, using deleteSecurityQuestion and
     * SecurityQuestionResultCallback.
     */
    private fun requestSecurityQuestionRemoval(position: Int) {
        val secureData = ContentEmptyRequest()
        runWithSecureRequest(
            ItsMeError("-0021"),
            updateCallback = {
                ProgressIndicator.show()
                addDisposable(
                    ApiService.deleteSecurityQuestion(
                        RequestPair(
                            Unit,
                            it
                        )
                    )
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(SecurityQuestionResultCallback(this, position))
                )
            },
            secureData = secureData
        )
    }

    /**
     * Shows the message carried by the result data, and raises no progress indicator.
     */
    private fun sendEmailVerification(email: String) {

        addDisposable(
            ApiService.resendEmailVerification(email)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe {
                    showMessage(it.data().message)
                }
        )
    }

    /**
     * Needs userProfile initialized. Builds the listener that maps row events to actions and binds
     * a new adapter over the shared items list.
     */
    private fun setupAdapter() {
        val listener = object : ProfileEditListener {
            // Field clicks start removals for email, phone and question rows. For an email row,
            // the item at position must be a ProfileFieldItem.
            override fun onFieldClick(position: Int, profileType: ProfileFieldType) {
                when (profileType) {
                    ProfileFieldType.NAME -> {
                        TODO()
                    }

                    ProfileFieldType.EMAIL -> {
                        val fieldItem = (items[position] as ProfileFieldItem)
                        val email = fieldItem.emailResponse()?.email
                        if (email != null) {
                            // The address is lower-cased with the device locale and trimmed before
                            // being sent. A row without an email response does nothing.
                            requestEmailDeletion(email.lowercase(Locale.getDefault()).trim(), position)
                        }
                    }

                    ProfileFieldType.PHONE -> {
                        requestPhoneRemoval(position)
                    }

                    ProfileFieldType.QUESTION -> {
                        requestSecurityQuestionRemoval(position)
                    }

                    else -> {
                    }
                }
            }

            // Add rows open AccountActivity in the matching add mode; phone uses openPhone's
            // add-or-confirm choice.
            override fun onAddClick(position: Int, type: ProfileAddType) {
                when (type) {
                    ProfileAddType.EMAIL -> {
                        openAddEmail()
                    }

                    ProfileAddType.PHONE -> {
                        openPhone()
                    }

                    ProfileAddType.QUESTION -> {
                        openSecurityQuestion()
                    }

                    else -> {
                    }
                }
            }

            // A name change sends an update; a null value becomes empty and is ignored by
            // updateName. An email change resends verification for the row's stored address, not
            // for value. Phone and question open their activity flows.
            override fun onFieldChanged(position: Int, profileType: ProfileFieldType, value: String?) {
                when (profileType) {
                    ProfileFieldType.NAME -> {
                        updateName(value?.trim() ?: "")
                    }

                    ProfileFieldType.EMAIL -> {
                        val fieldItem = (items[position] as ProfileFieldItem)
                        val email = fieldItem.emailResponse()?.email
                        if (email != null) {
                            sendEmailVerification(email)
                        }
                    }

                    ProfileFieldType.PHONE -> {
                        openPhone()
                    }

                    ProfileFieldType.QUESTION -> {
                        openSecurityQuestion()
                    }

                    else -> {
                    }
                }
            }
        }

        adapter = ProfileEditAdapter(userProfile, listener, items)
        binding.recyclerView.adapter = adapter
    }

    /**
     * Updates the host activity's toolbar title if one exists and switches the adapter mode. It
     * then notifies every row with the mode string as payload, so the adapter can rebind with that
     * payload.
     */
    fun enterEditMode() {
        val toolbarTitle: TextView? = activity?.findViewById<ItsMeTextView>(R.id.toolbarTitle)
        toolbarTitle?.text = LocalizedStrings.string(getString(R.string.profile_edit_screen_title_edit))
        adapter?.setMode("EDIT_MODE")
        adapter?.notifyItemRangeChanged(0, items.size, "EDIT_MODE")
    }

    /**
     * After restoring normal mode, refetches the profile so the rows show the server state after
     * any edits.
     */
    fun exitEditMode() {
        val toolbarTitle: TextView? = activity?.findViewById<ItsMeTextView>(R.id.toolbarTitle)
        toolbarTitle?.text = LocalizedStrings.string(getString(R.string.profile_edit_screen_title))
        adapter?.setMode("NORMAL_MODE")
        adapter?.notifyItemRangeChanged(0, items.size, "NORMAL_MODE")
        loadProfile(null)
    }

    override fun onPause() {
        super.onPause()
        // The banner is hidden on pause; the collectors re-show it when the fragment resumes.
        binding.offlineView.hide()
    }

    /**
     * Does nothing until a profile exists. Otherwise it redraws from the current profile, then
     * refetches. Each connectivity emission until pause also refetches, in addition to the
     * onViewCreated collector, which reloads only on reconnect.
     */
    override fun onResume() {
        super.onResume()
        if(!::userProfile.isInitialized){
            return
        }
        refreshItems()
        loadProfile()
        ConnectivityMonitor.observeConnectivity()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).doOnNext {
                loadProfile()
            }.subscribe().also {
                manageUntilPaused(it)
            }
    }

    /**
     * A clock error shows the error code prefixed to a clock message. A network or no-connection
     * error shows the banner: server-offline text if the device last reported connectivity,
     * no-network text otherwise. Any other error shows a message and the server-offline banner.
     */
    override fun onSDKAlwaysError(error: ItsMeError) {
        when (error.errorType()) {
            ErrorType.ClockNotSynced -> {
                // Device clock time not synced
                showMessage("${error.errorCode()}${LocalizedStrings.string(R.string.dialog_clock_time_not_synced_description)}")
            }

            is ErrorType.NetworkError,
            ErrorType.NoConnection -> {
                // No internet connection
                if (isOnline) {
                    binding.offlineView.show(LocalizedStrings.string(R.string.offline_view_server_offline))
                } else {
                    binding.offlineView.show(LocalizedStrings.string(R.string.offline_view_no_network))
                }
            }

            else -> {
                showMessage(LocalizedStrings.string(R.string.offline_view_network_unavailable))
                binding.offlineView.show(LocalizedStrings.string(R.string.offline_view_server_offline))
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // With a profile from newInstance, the adapter is built at once and onResume fills the
        // rows.
        if(::userProfile.isInitialized){
            setupAdapter()
        }else {
            // On the first fetch, refreshItems runs inside loadProfile with no adapter yet and
            // fills items silently. This block then builds the adapter over that list and rebuilds
            // once more, so the adapter gets setUserProfile and a data-changed notification.
            loadProfile {
                setupAdapter()
                refreshItems()
            }
        }

        // The toolbar, menu and back navigation are set up only when this PreferenceStore flag is
        // true.
        if (PreferenceStore.isItsMeLite) {
            binding.toolbarContainer.root.visibility = View.VISIBLE
            val toolbar = binding.toolbarContainer.toolbar
            toolbar.inflateMenu(R.menu.profile_edit)
            val menu = toolbar.menu
            if (menu != null) {
                menu.findItem(R.id.action_profile_edit).title = LocalizedStrings.string(getString(R.string.profile_edit_item_edit))
                menu.findItem(R.id.action_profile_stop_edit).title = LocalizedStrings.string(getString(R.string.profile_edit_item_done))
            }

            toolbar.navigationIcon = ContextCompat.getDrawable(requireContext(), R.drawable.abc_ic_ab_back_material)
            toolbar.setNavigationOnClickListener {
                // ProfileActivity hosts this fragment (no nav host): back leaves the screen
                requireActivity().onBackPressed()
            }
            // Each click hides the tapped item and shows the other, so the visible item always
            // offers the opposite mode. Other ids fall back to the fragment's default handling.
            toolbar.setOnMenuItemClickListener { item: MenuItem ->
                when (item.itemId) {
                    R.id.action_profile_edit -> {
                        toolbar.menu.findItem(R.id.action_profile_edit)?.isVisible = false
                        toolbar.menu.findItem(R.id.action_profile_stop_edit)?.isVisible = true
                        enterEditMode()
                    }

                    R.id.action_profile_stop_edit -> {
                        toolbar.menu.findItem(R.id.action_profile_edit)?.isVisible = true
                        toolbar.menu.findItem(R.id.action_profile_stop_edit)?.isVisible = false
                        exitEditMode()
                    }

                    else -> return@setOnMenuItemClickListener super.onOptionsItemSelected(item)
                }
                return@setOnMenuItemClickListener true
            }
            binding.toolbarContainer.toolbarTitle.text = LocalizedStrings.string(R.string.profile_edit_screen_title)
        }

        // While the fragment is resumed, each emission updates isOnline and the banner. A reload
        // fires only on a false-to-true change: false then true reloads once, while true then true
        // does not.
        viewLifecycleOwner.lifecycleScope.launch {
            lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                ConnectivityMonitor.observeConnectivity().asFlow().collect {
                    val wasOnline = isOnline
                    isOnline = it
                    if (!it) {
                        binding.offlineView.show(LocalizedStrings.string(R.string.offline_view_no_network))
                    } else {
                        binding.offlineView.hide()
                        // Reload once the connection comes back
                        if (!wasOnline) {
                            loadProfile()
                        }
                    }
                }
            }
        }
    }
}
