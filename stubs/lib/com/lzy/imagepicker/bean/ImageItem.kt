// Stand-in for lzy ImagePicker's com.lzy.imagepicker.bean.ImageItem (the library is not served from
// Maven Central): one picked or taken image, passed between activities as a Serializable extra.
package com.lzy.imagepicker.bean

import java.io.Serializable

class ImageItem : Serializable {
    var name: String? = null
    var path: String? = null
    var size: Long = 0
    var width: Int = 0
    var height: Int = 0
    var mimeType: String? = null
    var addTime: Long = 0

    /** Two items are the same image when their paths are equal. */
    override fun equals(other: Any?): Boolean = other is ImageItem && other.path == path

    override fun hashCode(): Int = path?.hashCode() ?: 0
}
