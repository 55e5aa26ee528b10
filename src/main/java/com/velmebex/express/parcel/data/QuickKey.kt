/*
 * Extends the picker's ImageItem with an object key and a Uri so both survive Parcel transport;
 * CREATOR rebuilds instances through the Parcel constructor.
 */
package com.velmebex.express.parcel.data

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import com.velmebex.core.app.ExpressApplication
import com.lzy.imagepicker.bean.ImageItem

class QuickKey : ImageItem {
    var objectKey: String? = null
    var uri: Uri? = null

    constructor() : super()

    constructor(parcel: Parcel) : super(parcel) {
        objectKey = parcel.readString()
        // Resolves the Uri's class through the application's class loader.
        uri = parcel.readParcelable(ExpressApplication::class.java.classLoader)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        // These writes follow the parent's writes and must keep the constructor's read order, or
        // fields come back misaligned.
        parcel.writeString(objectKey)
        parcel.writeParcelable(uri, 0)
    }

    companion object CREATOR : Parcelable.Creator<QuickKey> {
        override fun createFromParcel(parcel: Parcel): QuickKey {
            return QuickKey(parcel)
        }

        override fun newArray(size: Int): Array<QuickKey?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }


}
