// Stand-in for lzy ImagePicker's com.lzy.imagepicker.loader.ImageLoader (the library is not served
// from Maven Central): the interface through which the picker's screens draw a thumbnail or a
// preview; the app supplies its own implementation (Fresco-based GlideImageLoader).
package com.lzy.imagepicker.loader

import android.app.Activity
import android.widget.ImageView
import java.io.Serializable

interface ImageLoader : Serializable {
    fun displayImage(activity: Activity, path: String, imageView: ImageView, width: Int, height: Int)

    fun displayImagePreview(activity: Activity, path: String, imageView: ImageView, width: Int, height: Int)

    fun clearMemoryCache()
}
