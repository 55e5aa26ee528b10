// Stands in for the IDCardCamera library's FileUtils (only the directory helper the camera screen calls).
package idcard.camera.common.utils

import java.io.File

object FileUtils {
    /** True when dirPath is an existing directory or could be created. */
    @JvmStatic
    fun createOrExistsDir(dirPath: String?): Boolean {
        if (dirPath.isNullOrEmpty()) return false
        val dir = File(dirPath)
        return if (dir.exists()) dir.isDirectory else dir.mkdirs()
    }
}
