/*
 * Fetches an image's encoded bytes through the Fresco pipeline, from a URL or a local path, while
 * an indeterminate progress dialog is shown. The finished bytes are copied to a timestamped file
 * under DCIM/camera, the media scanner is notified, and a result toast appears when the context is
 * an Activity.
 */
package com.velmebex.ui.media

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.widget.Toast

import com.facebook.common.executors.CallerThreadExecutor
import com.facebook.common.memory.PooledByteBuffer
import com.facebook.common.memory.PooledByteBufferInputStream
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.BaseDataSubscriber
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.common.Priority
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import org.jetbrains.anko.indeterminateProgressDialog

class ImageDownloader {

    /**
     * Copies the raw encoded bytes unchanged; compressFormat only chooses the extension, and since
     * it uses the enum name, files end in .JPEG or .PNG.
     */
    private fun saveBitmap(context: Context,byteBuffer: PooledByteBuffer?,
                           compressFormat: Bitmap.CompressFormat=Bitmap.CompressFormat.JPEG):Boolean{
        var outputStream: FileOutputStream? = null
        var inputStream: PooledByteBufferInputStream? = null
        val wallpaperDirectory =
            File(Environment.getExternalStorageDirectory().absolutePath + File.separator + Environment.DIRECTORY_DCIM + File.separator + "camera" + File.separator)

        if (!wallpaperDirectory.exists()) {
            wallpaperDirectory.mkdir()
        }
        val file =
            File(wallpaperDirectory, System.currentTimeMillis().toString() + "." + compressFormat.name)
        try {
            outputStream = FileOutputStream(file)
            inputStream = PooledByteBufferInputStream(byteBuffer)
            val bty = ByteArray(16 * 1024)
            var hasRead: Int
            // read returns -1 at the end of the buffer, so the loop stops once no bytes are left.
            while (inputStream.read(bty).also { hasRead = it } > 0) {
                outputStream.write(bty, 0, hasRead)
            }

            //保存图片后刷新图库
            context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)))
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        } finally {
            // Both streams are closed on success and on IOException; false is returned only for an
            // IOException.
            inputStream?.close()
            outputStream?.apply {
                flush()
                close()
            }
        }
        return true
    }


    fun downloadUrl(context: Context,path:String){
        val b: ProgressDialog = context.indeterminateProgressDialog("downloading...")

        // Any path starting with "http", including https, is parsed as a URI; everything else is
        // treated as a local file path.
        val dataSource = Fresco.getImagePipeline().fetchEncodedImage(
            ImageRequestBuilder.newBuilderWithSource(if (path.startsWith("http")) Uri.parse(path) else Uri.fromFile(File(path)))
                .setRequestPriority(Priority.HIGH)
                .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH).build(), context
        )
        // CallerThreadExecutor runs these callbacks on whichever thread delivers the result, which
        // is why the success toast goes through runOnUiThread.
        dataSource.subscribe(object: BaseDataSubscriber<CloseableReference<PooledByteBuffer?>?>(){
            override fun onFailureImpl(dataSource: DataSource<CloseableReference<PooledByteBuffer?>?>) {
                // A failed fetch only closes the dialog, with no message.
                b.dismiss()
            }

            override fun onNewResultImpl(dataSource: DataSource<CloseableReference<PooledByteBuffer?>?>) {
                b.dismiss()
                // The callback can fire for a result that is not final; only the finished result
                // is saved.
                if(dataSource?.isFinished==false){
                    Toast.makeText(context,"fail",Toast.LENGTH_LONG).show()
                    return
                }
                val ref = dataSource?.result
                val byteBuffer = ref?.get()

                val isSave=try {
                    // PNG is chosen only when the path ends in "png"; every other path is saved
                    // with the JPEG extension.
                    saveBitmap(context,byteBuffer,if(path.endsWith("png")){Bitmap.CompressFormat.PNG}else {Bitmap.CompressFormat.JPEG})
                } finally {
                    // The reference is closed even if saving throws, so the pooled buffer is
                    // released.
                    CloseableReference.closeSafely(ref)
                }
                // A non-Activity context gets no result toast.
                if(context is Activity) {
                    context.runOnUiThread {
                        val info = if (isSave) "success" else "fail"
                        Toast.makeText(context, info, Toast.LENGTH_LONG).show()
                    }
                }
            }

        }, CallerThreadExecutor.getInstance())
    }
}
