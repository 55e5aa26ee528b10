// Stand-in for the video compressor of the iceteck silicompressor library (obfuscated in the first commit as
// com.iceteck.silicompressorr.c with the callback c.a), which is not served from Maven Central. Written from its
// caller ReportKitIssueFragment: compressVideoLow(source, output, listener) works on a background thread and
// reports onStart, onProgress, onSuccess or onFail on the main thread. No video codec is at hand here, so the
// "compressed" output is a plain copy of the source video.
package com.iceteck.silicompressorr

import android.os.Handler
import android.os.Looper
import java.io.File

object VideoCompress {
    interface CompressListener {
        fun onStart()
        fun onSuccess()
        fun onFail()
        fun onProgress(percent: Float)
    }

    @JvmStatic
    fun compressVideoLow(srcPath: String, destPath: String, listener: CompressListener) {
        val main = Handler(Looper.getMainLooper())
        listener.onStart()
        Thread {
            val ok = try {
                File(srcPath).copyTo(File(destPath), overwrite = true)
                true
            } catch (e: Exception) {
                false
            }
            main.post {
                if (ok) {
                    listener.onProgress(100f)
                    listener.onSuccess()
                } else {
                    listener.onFail()
                }
            }
        }.start()
    }
}
