// Stand-in for lzy ImagePicker's com.lzy.imagepicker.ui.ImageGridActivity (the library is not served
// from Maven Central), with the behaviour the app's callers rely on: started with the extra
// "TAKE" = true it opens the camera, otherwise the system gallery; it finishes with ImagePicker.RESULT_CODE_ITEMS and
// the chosen image as an ArrayList<ImageItem> under "extra_result_items", or RESULT_CANCELED.
package com.lzy.imagepicker.ui

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import com.lzy.imagepicker.ImagePicker
import com.lzy.imagepicker.bean.ImageItem
import com.velmebex.camera.PhotoCapture
import java.io.File

class ImageGridActivity : Activity() {

    private var photoPath: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        photoPath = savedInstanceState?.getString(KEY_PHOTO_PATH)
        if (savedInstanceState != null) return
        if (intent.getBooleanExtra("TAKE", false)) {
            var started = false
            PhotoCapture.dispatchTakePictureIntent(this, packageName) {
                started = true
                photoPath = PhotoCapture.currentPhotoPath
                startActivityForResult(it, REQUEST_TAKE)
            }
            if (!started) finishWith(null)
        } else {
            val pick = Intent(Intent.ACTION_PICK).setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
            startActivityForResult(pick, REQUEST_PICK)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_PHOTO_PATH, photoPath)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != RESULT_OK) return finishWith(null)
        val path = when (requestCode) {
            REQUEST_TAKE -> photoPath
            REQUEST_PICK -> data?.data?.let { pathOf(it) }
            else -> null
        }
        finishWith(path?.let { itemOf(it) })
    }

    @Suppress("DEPRECATION")
    private fun pathOf(uri: Uri): String? {
        if (uri.scheme == null || uri.scheme == "file") return uri.path
        return contentResolver.query(uri, arrayOf(MediaStore.Images.ImageColumns.DATA), null, null, null)?.use {
            val index = it.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
            if (index >= 0 && it.moveToFirst()) it.getString(index) else null
        }
    }

    private fun itemOf(path: String): ImageItem {
        val file = File(path)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        return ImageItem().apply {
            this.path = path
            name = file.name
            size = file.length()
            width = bounds.outWidth
            height = bounds.outHeight
            mimeType = bounds.outMimeType
            addTime = file.lastModified()
        }
    }

    private fun finishWith(item: ImageItem?) {
        if (item == null) {
            setResult(RESULT_CANCELED)
        } else {
            setResult(ImagePicker.RESULT_CODE_ITEMS, Intent().putExtra("extra_result_items", arrayListOf(item)))
        }
        finish()
    }

    private companion object {
        const val REQUEST_TAKE = 1001
        const val REQUEST_PICK = 1002
        const val KEY_PHOTO_PATH = "photo_path"
    }
}
