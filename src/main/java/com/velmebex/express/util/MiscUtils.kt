/*
 * Holds stateless helpers for text cleanup, Uri-to-path resolution, sound playback and cache
 * cleanup. Those needing Android context take it from AppContext, using either the application
 * context or the current top activity.
 */
package com.velmebex.express.util

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import com.velmebex.core.app.AppContext
import java.io.File
import java.util.regex.Matcher
import java.util.regex.Pattern

object MiscUtils {

@SuppressLint("NewApi")
fun playSound(soundId: Int) {
    // The top activity is read twice; the sound plays only when one exists at the check.
    if (AppContext.appTopActivity() != null) {
        ResourceSoundPlayer.play(AppContext.appTopActivity()!!, soundId)
    }
}


/**
 * 只保留字符串中的数字
 *
 * @param oldString 输入字符串
 */
fun keepDigital(oldString: String): String {
    val newStr = StringBuffer()
    // Each single-digit match is appended in order, e.g. "a1-b23" becomes "123"; input with no
    // digits yields an empty string.
    val m = Pattern.compile("\\d").matcher(oldString)
    while (m.find()) {
        newStr.append(m.group())
    }
    return newStr.toString()
}


/**
 * 获取URI对应的文件路径
 */
fun getRealFilePath(context: Context, uri: Uri?): String? {
    val data: String? = null
    if (null == uri) return data
    val scheme = uri.scheme
    // A null or file scheme returns the Uri path directly; content Uris are queried for the
    // MediaStore DATA column, and any other scheme, an empty cursor or a missing column yields
    // null.
    val realPath = if (scheme == null) uri.path else if (ContentResolver.SCHEME_FILE == scheme) {
        uri.path
    } else if (ContentResolver.SCHEME_CONTENT == scheme) {
        val cursor = context.contentResolver.query(uri, arrayOf(MediaStore.Images.ImageColumns.DATA), null, null, null)
        cursor?.use {
            if (it.moveToFirst()) {
                val index = it.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
                if (index > -1) {
                    it.getString(index)
                } else {


                    null
                }
            } else null

        }
    } else null
    return realPath
}

fun clearSignerImage() {
    // Nothing happens without an external cache directory; only files directly inside it are
    // examined.
    if (!AppContext.applicationContext().externalCacheDir?.absolutePath.isNullOrEmpty()) {
        val dir = File(AppContext.applicationContext().externalCacheDir?.absolutePath + File.separator)
        if (!dir.exists()) {
            return
        } else {
            dir.listFiles()?.let { files ->
                if (files.isNotEmpty()) {
                    for (file in files) {
                        if (file.path.endsWith("signer.jpg")) file.delete()
                    }
                }
            }
        }
    }
}

fun replaceSpecialStr(str: String?): String {
    var temp = ""
    if (str != null) {
        // Because \s* also matches empty spans, replaceAll strips every whitespace run, so " a
        // b\n" becomes "ab".
        val p: Pattern = Pattern.compile("\\s*|\r|\n|\t")
        val m: Matcher = p.matcher(str)
        temp = m.replaceAll("")
        // Zero-width space, non-joiner and joiner are then removed; a null input returns an empty
        // string.
        val regular = "\\u200B"
        temp = Regex(regular).replace(temp, "")
        temp = Regex("\\u200C").replace(temp, "")
        temp = temp.replace("\u200D", "")
    }
    return temp
}
}
