/*
 * Wraps data the server must tie to an account. The data is turned into JSON with Gson, stamped
 * with the current account's pairingUid and the wall-clock time in epoch milliseconds, and passed
 * to the caller's callback.
 */
package com.soldenix.common.ui.fingerprint

import api.ApiService
import com.bravora.android.sdk.api.errors.ItsMeError
import com.bravora.android.sdk.api.models.request.UserProfileRequest
import com.google.gson.Gson
import com.soldenix.common.ui.BaseFragment

/** A profile change as the server takes it: the data as JSON, made for the current account at [timestamp]. */
class SecureRequest(val pairingUid: String, val payload: String, val timestamp: Long)

/**
 * Builds the secure request from [secureData] for the current account and hands it to [updateCallback].
 * Without a current account the fragment hears [error].
 */
fun BaseFragment.runWithSecureRequest(error: ItsMeError, updateCallback: (SecureRequest) -> Unit, secureData: Any) {
    /**
     * With no current account the callback never runs, and the fragment's onSDKAlwaysError gets
     * the given error instead.
     */
    val account = ApiService.currentAccount() ?: return onSDKAlwaysError(error)
    updateCallback(SecureRequest(account.pairingUid(), Gson().toJson(secureData), System.currentTimeMillis()))
}

/** runWithSecureRequest for a UserProfileRequest. */
fun BaseFragment.request(error: ItsMeError, userProfileRequest: UserProfileRequest, onSecureRequest: (SecureRequest) -> Unit) =
    runWithSecureRequest(error, onSecureRequest, userProfileRequest)
