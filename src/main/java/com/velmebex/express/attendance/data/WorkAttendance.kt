/*
 * Holds attendance settings (a date, click values, start and end times, store coordinates and
 * several boolean flags) and makes them Parcelable so they can be passed between Android
 * components. The Parcel constructor and writeToParcel must handle all thirteen fields in the same
 * order and with matching types, because a Parcel stores no field names. Booleans travel as single
 * bytes.
 */
package com.velmebex.express.attendance.data

import android.os.Parcel
import android.os.Parcelable

data class WorkAttendance(
    val attendance_date: String?,
    val click_in: Int,
    val click_after: Int,
    val original_url: Boolean,
    val attendance_range: String?,
    val started_at: Double,
    val end_at: Double,
    val store_lat: String?,
    val store_lng: String?,
    val is_on_business: Boolean,
    var mileage_record_enabled: Boolean,
    var more_staff_info_enabled: Boolean = false,
    var fleet_driver_enabled: Boolean = false,
) : Parcelable {
    /**
     * Reads fields in exactly the order writeToParcel wrote them; a byte of 1 decodes as true and
     * 0 as false. The two defaulted flags are read from the parcel rather than falling back to
     * their defaults.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readByte() != 0.toByte(),
        parcel.readString(),
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readString(),
        parcel.readString(),
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte()
    )

    /**
     * A new field must be written here and read at the same position in the Parcel constructor, or
     * every later value is misread.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(attendance_date)
        parcel.writeInt(click_in)
        parcel.writeInt(click_after)
        parcel.writeByte(if (original_url) 1 else 0)
        parcel.writeString(attendance_range)
        parcel.writeDouble(started_at)
        parcel.writeDouble(end_at)
        parcel.writeString(store_lat)
        parcel.writeString(store_lng)
        parcel.writeByte(if (is_on_business) 1 else 0)
        parcel.writeByte(if (mileage_record_enabled) 1 else 0)
        parcel.writeByte(if (more_staff_info_enabled) 1 else 0)
        parcel.writeByte(if (fleet_driver_enabled) 1 else 0)
    }

    /**
     * Zero means the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up this object by the name CREATOR to rebuild instances from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<WorkAttendance> {
        override fun createFromParcel(parcel: Parcel): WorkAttendance {
            return WorkAttendance(parcel)
        }

        /**
         * Returns an array of the requested size with every slot null.
         */
        override fun newArray(size: Int): Array<WorkAttendance?> {
            return arrayOfNulls(size)
        }
    }
}
