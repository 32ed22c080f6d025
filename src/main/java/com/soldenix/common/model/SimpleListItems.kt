/*
 * Two parcelable row types share one interface: the header parcels its nullable title, and
 * MoreItemRow parcels its DynamicMenu with no wrapper data.
 */
package com.soldenix.common.model

import android.os.Parcel
import android.os.Parcelable

/** A row of a SimpleListAdapter list: a header or a menu row. */
interface SimpleListItemInterface : Parcelable {
    val title: String?
}

/** A section header of a simple list; shows its title when it has one. */
class SimpleListItemHeader(override val title: String?) : SimpleListItemInterface {
    /**
     * writeString accepts null and readString returns it, so a header without a title survives the
     * round trip.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeString(title)

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<SimpleListItemHeader> {
        override fun createFromParcel(parcel: Parcel) = SimpleListItemHeader(parcel.readString())
        override fun newArray(size: Int) = arrayOfNulls<SimpleListItemHeader>(size)
    }
}

/** A menu item shown as a row of the More list. */
class MoreItemRow(val item: DynamicMenu) : SimpleListItemInterface {
    /**
     * The title is read from the item each time rather than stored.
     */
    override val title: String get() = item.title

    /**
     * Delegates to DynamicMenu's layout and adds no fields of its own, so its createFromParcel
     * reads exactly that layout through DynamicMenu.createFromParcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = item.writeToParcel(parcel, flags)

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<MoreItemRow> {
        override fun createFromParcel(parcel: Parcel) = MoreItemRow(DynamicMenu.createFromParcel(parcel))
        override fun newArray(size: Int) = arrayOfNulls<MoreItemRow>(size)
    }
}
