/*
 * Dashboard intent types; Mfa is stateless and parcelable, so it can ride in an Intent extra.
 */
package com.soldenix.basic.dashboard.viewmodel

import android.os.Parcel
import android.os.Parcelable

sealed class BasicDashboardIntent {
    /** The basic dashboard's request to answer an MFA; PasscodeActivity hands it back with its result. */
    class Mfa : BasicDashboardIntent(), Parcelable {
        override fun describeContents() = 0
        /**
         * Nothing is written; createFromParcel returns a new Mfa, so compare by type, not
         * identity.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {}

        companion object CREATOR : Parcelable.Creator<Mfa> {
            override fun createFromParcel(source: Parcel) = Mfa()
            override fun newArray(size: Int) = arrayOfNulls<Mfa>(size)
        }
    }
}
