/*
 * Appends each Timber log line to a day-named file in the app's external "logs" directory, and
 * does nothing without write-external-storage permission. Each log call launches a GlobalScope
 * coroutine that first deletes old .log files and then appends the line, so cleanup runs on every
 * call rather than once.
 */
package com.velmebex.express.log

import android.Manifest
import android.content.Context

import timber.log.Timber

import java.io.BufferedWriter
import java.io.File
import java.io.FileFilter
import java.io.FileWriter
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import permissions.dispatcher.PermissionUtils

class FileLoggingTree(val context: Context) : Timber.Tree() {

    companion object {
        private val TAG: String = FileLoggingTree::class.java.simpleName
    }

    private fun writeLog(priority: Int, tag: String?, message: String, t: Throwable?) {
        // Names the file by day (dd-MM-yyyy.log), so all lines from one day share a file.
        val fileDateFormat = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
        val fileDate = fileDateFormat.format(Date())

        val logMessageDateFormat = SimpleDateFormat("MMM dd yyyy 'at' HH:mm:ss:SS", Locale.getDefault())
        val logMessageDate = logMessageDateFormat.format(Date())

        val fileNameWithExt = "$fileDate.log"

        val logFile = File("${context.getExternalFilesDir("logs")?.absolutePath}${File.separator}$fileNameWithExt")
        // Append mode keeps earlier lines; use closes the writer after the single line so it is
        // flushed.
        PrintWriter(BufferedWriter(FileWriter(logFile, true))).use { out ->
            out.println("[$logMessageDate] | $tag | $message")
        }
    }

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        if (!PermissionUtils.hasSelfPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return
        }

        // Failures in cleanup or writing are caught and printed inside the coroutine, so they do
        // not reach the caller.
        GlobalScope.launch {
            try {
                //remove log > 10 days
                val logDir = context.getExternalFilesDir("logs")
                logDir?.let {
                    val files = it.listFiles(FileFilter { file ->
                        file.name.endsWith(".log") && file.lastModified() < System.currentTimeMillis() - 864000000
                    })
                    files?.forEach { file ->
                        if (file.exists()) {
                            file.delete()
                        }
                    }
                }
                writeLog(priority, tag, message, t)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
