/*
 * Resets in a fixed order: unpair calls to the server one account at a time on io, then local
 * cleanup on the main thread, then onDone.
 */
package reset

import android.content.Context
import api.ApiService
import core.SecureKeyStore
import data.AccountRepository
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import keystore.KeyStoreHelper
import prefs2.PreferenceStore

/** Deletes the device: leaves every stored account at its server, then forgets accounts, settings and keys. */
object DeviceReset {
    fun reset(context: Context, deleteKeys: Boolean, unpair: Boolean, onDone: () -> Unit) {
        // With unpair false the list is empty, so the chain completes at once and only local data
        // is removed.
        val accounts = if (unpair) AccountRepository.accounts() else emptyList()
        // concatMapSingle waits for each unpair before starting the next. The two-argument
        // subscriber runs the cleanup on success and on error alike.
        Observable.fromIterable(accounts)
            .concatMapSingle { ApiService.unpair(it) }
            .toList()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe { _, _ ->
                AccountRepository.deleteAll()
                PreferenceStore.clear()
                if (deleteKeys) KeyStoreHelper.deleteKey(SecureKeyStore.key)
                onDone()
            }
    }
}
