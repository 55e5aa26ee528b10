// Stand-in for lzy ImagePicker's com.lzy.imagepicker.bean.ImageItem (the library is not served from
// Maven Central): one picked or taken image, passed between activities as a Serializable extra; open and
// Parcelable (fields in declaration order) so the app's QuickKey can extend it.
package com.lzy.imagepicker.bean

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

open class ImageItem() : Serializable, Parcelable {
    var name: String? = null
    var path: String? = null
    var size: Long = 0
    var width: Int = 0
    var height: Int = 0
    var mimeType: String? = null
    var addTime: Long = 0

    constructor(parcel: Parcel) : this() {
        name = parcel.readString()
        path = parcel.readString()
        size = parcel.readLong()
        width = parcel.readInt()
        height = parcel.readInt()
        mimeType = parcel.readString()
        addTime = parcel.readLong()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(path)
        parcel.writeLong(size)
        parcel.writeInt(width)
        parcel.writeInt(height)
        parcel.writeString(mimeType)
        parcel.writeLong(addTime)
    }

    override fun describeContents(): Int = 0

    /** Two items are the same image when their paths are equal. */
    override fun equals(other: Any?): Boolean = other is ImageItem && other.path == path

    override fun hashCode(): Int = path?.hashCode() ?: 0
}
