package com.soldenix.common.database

import data.AccountRepository
import io.reactivex.Observable
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.rx2.asObservable

/** The device's account store as the screens observe it. */
object Database {
    /** The number of stored accounts, now and after every change. */
    fun observeAccountCount(): Observable<Int> = AccountRepository.changes.map { AccountRepository.accounts().size }.asObservable()
}
