/*
 * Deletes the stored ".request" file named by a broadcast's request_id, but only when the resolved
 * file lies inside the offline files folder.
 */
package com.velmebex.express.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.io.File

class OfflineReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        intent?.let {
            val requestId = it.getStringExtra("request_id")
            requestId?.let {
                run {
                    val basePath = NetWorkReceiver.offlineFilesPath
                    // The path is plain concatenation, so a base of "/off/" and an id of "42" give
                    // "/off/42.request".
                    val filePath = basePath + requestId + ".request"
                    val file = File(filePath)
                    if(isInsideBase(basePath, file) && file.exists()) {
                        file.delete()
                    }
                }
            }
        }
    }

    /**
     * An empty base or one ending in a separator is taken as the folder itself; otherwise its
     * parent is used. Canonical paths resolve "..", so an id such as "../x" fails the check, and
     * the added trailing separator stops "/a/b2" from matching the base "/a/b".
     */
    private fun isInsideBase(basePath: String, file: File): Boolean {
        val baseDir = if (basePath.isEmpty() || basePath.endsWith("/") || basePath.endsWith(File.separator)) {
            File(basePath)
        } else {
            File(basePath).absoluteFile.parentFile ?: return false
        }
        val base = baseDir.canonicalPath.trimEnd(File.separatorChar) + File.separator
        return file.canonicalPath.startsWith(base)
    }
}
