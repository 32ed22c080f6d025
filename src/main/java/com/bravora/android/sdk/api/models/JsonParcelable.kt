package com.bravora.android.sdk.api.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

/** A model that travels in a Parcel as its Gson JSON; each subclass names `CREATOR = JsonParcelable.Creator(X::class.java)`. */
abstract class JsonParcelable : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeString(Gson().toJson(this))

    override fun describeContents() = 0

    class Creator<T>(private val type: Class<T>) : Parcelable.Creator<T> {
        override fun createFromParcel(parcel: Parcel): T = Gson().fromJson(parcel.readString(), type)

        @Suppress("UNCHECKED_CAST")
        override fun newArray(size: Int): Array<T?> = java.lang.reflect.Array.newInstance(type, size) as Array<T?>
    }
}
