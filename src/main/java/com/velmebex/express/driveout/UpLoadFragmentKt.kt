/*
 * Turns an image Uri into a file path. A Uri with no scheme or a file scheme gives its path
 * directly, a content Uri is looked up in the media store's data column, and any other scheme
 * gives null.
 */
@file:JvmName("UpLoadFragmentKt")

package com.velmebex.express.driveout

import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import com.velmebex.core.app.ExpressApplication

/**
 * 根据content获得真实地址
 */
fun getRealFilePath(uri: Uri?): String? {
    if (uri == null) return null
    val cursor: Cursor?
    val scheme = uri.scheme
    var data: String? = null
    if (scheme == null)
        data = uri.path
    else if (ContentResolver.SCHEME_FILE == scheme)
        data = uri.path
    else if (ContentResolver.SCHEME_CONTENT == scheme) {
        // Only the first row is read, and use closes the cursor; a null cursor, no rows or a
        // missing column leave the result null.
        cursor = ExpressApplication.instance().contentResolver.query(uri, arrayOf(MediaStore.Images.ImageColumns.DATA), null, null, null)
        if (null != cursor) {
            cursor.use {
                if (cursor.moveToFirst()) {
                    val index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
                    if (index > -1) {
                        data = cursor.getString(index)
                    }
                }
            }
        }
    }
    return data
}
