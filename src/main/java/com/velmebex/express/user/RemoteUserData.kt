/*
 * Carries tid, sessionid and staff_info_id so they can pass between Android components as a
 * Parcelable.
 */
package com.velmebex.express.user

import android.os.Parcel
import android.os.Parcelable

data class RemoteUserData(
        val tid: String?,
        val sessionid: String?,
        val staff_info_id: String?
) : Parcelable {
    /**
     * Reads the three strings in the same order writeToParcel writes them; changing one order
     * without the other swaps the fields.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readString()) {
    }

    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.writeString(tid)
        parcel?.writeString(sessionid)
        parcel?.writeString(staff_info_id)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that Android looks up
     * to rebuild instances.
     */
    companion object CREATOR : Parcelable.Creator<RemoteUserData> {
        override fun createFromParcel(parcel: Parcel): RemoteUserData {
            return RemoteUserData(parcel)
        }

        override fun newArray(size: Int): Array<RemoteUserData?> {
            return arrayOfNulls(size)
        }
    }

}
