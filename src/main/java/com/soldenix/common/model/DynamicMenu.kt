/*
 * Parcels by hand: writeToParcel and createFromParcel must keep the same order of id, title, icon
 * and fragment name.
 */
package com.soldenix.common.model

import android.os.Parcel
import android.os.Parcelable
import integrity.FragmentType

/** One item of the main screen's bottom bar (or of the More list): its menu id, title, icon and screen. */
class DynamicMenu(val id: Int, val title: String, val icon: Int, val fragment: FragmentType) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(title)
        parcel.writeInt(icon)
        // The fragment is written by its enum name, so renaming a FragmentType constant makes
        // valueOf throw for parcels saved earlier, such as restored instance state.
        parcel.writeString(fragment.name)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<DynamicMenu> {
        override fun createFromParcel(parcel: Parcel) =
            DynamicMenu(parcel.readInt(), parcel.readString()!!, parcel.readInt(), FragmentType.valueOf(parcel.readString()!!))

        override fun newArray(size: Int) = arrayOfNulls<DynamicMenu>(size)
    }
}
