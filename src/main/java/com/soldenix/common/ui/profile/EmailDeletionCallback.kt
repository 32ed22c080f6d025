/*
 * Deletes an email through ApiService and then updates the fragment's list and adapter at the
 * given position. The work is wrapped in a fragment disposable with the progress indicator shown.
 */
package com.soldenix.common.ui.profile

import api.ApiService
import com.soldenix.common.ui.fingerprint.SecureRequest
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import progress.ProgressIndicator
import requests.RequestPair

/** Deletes [email]; on success its row goes, else the row comes back and the server's message shows. */
internal class EmailDeletionCallback(
    private val email: String,
    private val fragment: ProfileFragment,
    private val position: Int
) : (SecureRequest) -> Unit {
    /**
     * The reply arrives on the main thread even though observeOn comes before subscribeOn, because
     * subscribeOn takes effect wherever it is placed.
     */
    override fun invoke(secureRequest: SecureRequest) {
        ProgressIndicator.show()
        fragment.addDisposable(
            ApiService.deleteEmail(RequestPair(email, secureRequest))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe { result ->
                    if (result.data().success) {
                        // position must still be the row's index here, because the item and the
                        // adapter row are removed at that same index.
                        fragment.items.removeAt(position)
                        fragment.adapter?.notifyItemRemoved(position)
                    } else {
                        fragment.adapter?.notifyItemChanged(position)
                        fragment.showMessage(result.data().message)
                    }
                    ProgressIndicator.hide()
                }
        )
    }
}
