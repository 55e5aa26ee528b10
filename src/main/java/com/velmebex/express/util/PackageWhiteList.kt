/*
 * Checks and extends a package allow-list kept as one name per line in a fixed file. isWhiteList
 * reads the file line by line and returns true on the first exact match. appendLine adds a new
 * line at the end of the file. The two functions share only the file path.
 */
package com.velmebex.express.util

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.io.RandomAccessFile

/**
 * description: 白名单
 */

/**
 * 判断包名是否在文件配置_白名单中
 * @return Boolean true在_文件白名单 ,false 不在
 */

fun isWhiteList(pkg: String): Boolean {
    // A missing file means no package is listed, so the check returns false.
    val white = File("/data/apkins/package_ins_cfg")
    if (!white.exists()) {
        return false
    }

    var reader: BufferedReader? = null
    try {
        reader = BufferedReader(FileReader(white))
        var packageName: String?
        packageName = reader.readLine()
        while (packageName != null) {
            // Blank lines are skipped.
            if (packageName.isNotEmpty()) {
                // A line matches only the package it names, so an entry "com.a" does not match
                // "com.a.b".
                if (pkg == packageName) {
                    return true
                }
            }
            packageName = reader.readLine()
        }
    } catch (e: IOException) {
        e.printStackTrace()
    } finally {
        try {
            // This runs in finally, so the reader is also closed when the loop returns true early.
            reader?.close()
        } catch (e1: IOException) {
        }
    }
    // Reached when the file ends without a match or when a read error was printed above.
    return false


}

/**
 * 向白名单文件中追加白名单属性
 */
fun appendLine(content: String) {
    try {
        File("/data/apkins/package_ins_cfg")

        val randomFile = RandomAccessFile(
            "/data/apkins/package_ins_cfg",
            "rw"
        )
        // Seeking to the current length makes the write an append, and the "rw" mode creates the
        // file if it is absent.
        randomFile.seek(randomFile.length())
        randomFile.writeBytes(content)
        // The newline ends the entry, so isWhiteList reads it back as its own line.
        randomFile.writeBytes("\n")
        randomFile.close()

    } catch (e2: Exception) {
        // Any failure is only printed, so the caller gets no sign that the entry was not written.
        e2.printStackTrace()

    }

}
