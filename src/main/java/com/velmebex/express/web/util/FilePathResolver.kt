/*
 * Resolves a URI from a file picker to a filesystem path, or null when it cannot. A file URI gives
 * its own path, a documents-provider URI is decoded by its authority and document id, and any
 * other URI is asked for its MediaStore DATA column through queryData, the only method that
 * touches the content resolver.
 */
package com.velmebex.express.web.util

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore

/**
 * Turns a URI returned by a file picker into a file path, for the web page's file upload.
 */
object FilePathResolver {

    /** Path of a content:// URI through the MediaStore DATA column, or of a file:// URI. */
    fun getRealPathFromURI(context: Context, uri: Uri): String? {
        if (ContentResolver.SCHEME_FILE.equals(uri.scheme, ignoreCase = true)) return uri.path
        return queryData(context, uri, null, null)
    }

    /** Like [getRealPathFromURI], and also resolves documents-provider URIs (downloads, media, storage). */
    fun getPath(context: Context, uri: Uri): String? {
        if (DocumentsContract.isDocumentUri(context, uri)) {
            val docId = DocumentsContract.getDocumentId(uri)
            when (uri.authority) {
                "com.android.externalstorage.documents" -> {
                    val parts = docId.split(":")
                    // A document id such as "primary:DCIM/a.jpg" gives the external storage
                    // directory followed by "/DCIM/a.jpg"; ids of other volumes fall through to
                    // the null below.
                    if ("primary".equals(parts[0], ignoreCase = true) && parts.size > 1) {
                        @Suppress("DEPRECATION")
                        return "${Environment.getExternalStorageDirectory()}/${parts[1]}"
                    }
                }
                "com.android.providers.downloads.documents" -> {
                    if (docId.startsWith("raw:")) return docId.removePrefix("raw:")
                    val id = docId.toLongOrNull() ?: return null
                    val contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), id)
                    return queryData(context, contentUri, null, null)
                }
                "com.android.providers.media.documents" -> {
                    val parts = docId.split(":")
                    val contentUri = when (parts[0]) {
                        "image" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        "audio" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                        else -> return null
                    }
                    // An id such as "image:42" queries the image table for _id 42.
                    return queryData(context, contentUri, "_id=?", arrayOf(parts.getOrElse(1) { "" }))
                }
            }
            // Documents URIs of other authorities are not passed to the DATA query and give null.
            return null
        }
        return getRealPathFromURI(context, uri)
    }

    @Suppress("DEPRECATION")
    private fun queryData(context: Context, uri: Uri, selection: String?, args: Array<String>?): String? {
        val column = MediaStore.MediaColumns.DATA
        return try {
            // Null comes back when the query returns no cursor, the column is absent, the cursor
            // is empty or the query throws; use closes the cursor in each case.
            context.contentResolver.query(uri, arrayOf(column), selection, args, null)?.use {
                val index = it.getColumnIndex(column)
                if (index >= 0 && it.moveToFirst()) it.getString(index) else null
            }
        } catch (e: Exception) {
            null
        }
    }
}
