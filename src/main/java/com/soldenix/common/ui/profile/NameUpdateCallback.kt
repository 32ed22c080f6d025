/*
 * Sends a name change through ApiService and, on success, copies both names into the fragment's
 * userProfile and redraws the row of type NAME. The work is wrapped in a fragment disposable with
 * the progress indicator shown.
 */
package com.soldenix.common.ui.profile

import api.ApiService
import com.bravora.android.sdk.api.models.request.UserProfileRequest
import com.soldenix.common.ui.fingerprint.SecureRequest
import integrity.ProfileFieldItem
import integrity.ProfileFieldType
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import progress.ProgressIndicator
import requests.RequestPair

/** Sends the new first and last name; on success the name row shows them, else the server's message. */
internal class NameUpdateCallback(private val name: UserProfileRequest, private val fragment: ProfileFragment) :
    (SecureRequest) -> Unit {
    override fun invoke(secureRequest: SecureRequest) {
        ProgressIndicator.show()
        fragment.addDisposable(
            ApiService.updateName(RequestPair(name, secureRequest))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe { result ->
                    if (result.data().success) {
                        // The local profile is updated first, so the redrawn row reads the new
                        // names.
                        fragment.userProfile.firstName = name.firstName
                        fragment.userProfile.lastName = name.lastName
                        fragment.adapter?.notifyItemChanged(
                            fragment.items.indexOfFirst { it is ProfileFieldItem && it.type == ProfileFieldType.NAME })
                    } else {
                        fragment.showMessage(result.data().message)
                    }
                    ProgressIndicator.hide()
                }
        )
    }
}
