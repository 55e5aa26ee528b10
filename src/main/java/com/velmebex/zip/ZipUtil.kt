/*
 * Zips a file or a folder tree into one archive. zipFolder opens the output stream and starts
 * addEntry at the source name. addEntry recurses over folders, naming each entry by its path
 * relative to the source's parent. finish and then close run in order, with close in a finally
 * block.
 */
package com.velmebex.zip

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/***
 * zip file
 */
object ZipUtil {
    
    /**
     * A null stream makes this a no-op. File contents are copied through in 4096-byte chunks until
     * read returns -1.
     */
    @Throws(Exception::class)
    private fun addEntry(absFolderPath: String, relativeFilePath: String, out: ZipOutputStream?) {
        if (out == null) {
            return
        }
        val file =  File(absFolderPath+relativeFilePath)
        if (file.isFile) {
            val entry = ZipEntry(relativeFilePath)
            FileInputStream(file).use { fis ->
                out.putNextEntry(entry)
                val buffer = ByteArray(4096)
                var bytesRead = fis.read(buffer)
                while (bytesRead != -1) {
                    out.write(buffer, 0, bytesRead)
                    bytesRead = fis.read(buffer)
                }
            }
            out.closeEntry()
        } else {
            val children = file.list()
            // An empty folder still gets an entry ending in a separator, so it survives in the
            // archive.
            if (children.isEmpty()) {
                out.putNextEntry(ZipEntry(relativeFilePath + File.separator))
                out.closeEntry()
            }
            children.forEach {
                addEntry(absFolderPath, "$relativeFilePath/$it", out)
            }
        }
    }
    @Throws(Exception::class)
    fun zipFolder(srcFileString: String, zipFileString: String) {
        val out = ZipOutputStream(FileOutputStream(zipFileString))
        try {
            val file = File(srcFileString)
            // Taking paths relative to the parent keeps the source name as the archive root. For
            // example, "/a/b/logs" becomes the entries "logs/x.txt" and so on.
            val absPath = file.parent + File.separator
            addEntry(absPath, file.name, out)
            out.finish()
        } finally {
            out.close()
        }
    }
}
