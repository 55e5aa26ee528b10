// Stands in for the IDCardCamera library's storage constant (the directory photos are saved in).
package idcard.camera.common.config

import android.os.Environment
import java.io.File

object StoragePaths {
    /** Directory for the captured photos, ending with a separator so a file name can be appended. */
    @JvmField
    val DIR: String = Environment.getExternalStorageDirectory().absolutePath + File.separator + "IDCardCamera" + File.separator
}
