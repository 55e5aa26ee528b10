/*
 * Loads picker images through the Fresco pipeline into an ImageView. Both display methods build
 * the same request: a path starting with "http" is parsed as a URI and any other path is read as a
 * local file. The image is fetched at high priority and resized to the given width and height. The
 * result arrives on whichever thread finishes the fetch, so each subscriber touches the view only
 * on the UI thread and closes the data source only after a bitmap has been set. Failures are
 * ignored, and the view keeps what it already showed.
 */
package com.velmebex.express.reimbursement.imagepicker

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.widget.ImageView
import com.facebook.common.executors.CallerThreadExecutor
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.common.Priority
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.lzy.imagepicker.loader.ImageLoader
import java.io.File

class GlideImageLoader : ImageLoader{


    override fun clearMemoryCache() {
    }

    override fun displayImage(activity: Activity, singer_path: String, imageView: ImageView, width: Int, height: Int) {
        var mWidth = width
        var mHeight = height
        // FULL_FETCH as the lowest permitted level lets the request go past the caches to disk or
        // network. The activity is passed as the caller context.
        val source = Fresco.getImagePipeline()
                .fetchDecodedImage(ImageRequestBuilder.newBuilderWithSource(if (singer_path.startsWith("http"))
                    Uri.parse(singer_path) else Uri
                        .fromFile(File(singer_path))).setRequestPriority(Priority.HIGH).setResizeOptions(ResizeOptions.forDimensions(mWidth
                        , mHeight)).setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH).build(), activity)

        source?.subscribe(object : BaseBitmapDataSubscriber() {
            override fun onNewResultImpl(bitmap: Bitmap?) {


                // The null and recycled check runs on the UI thread just before the bitmap is
                // used. When it skips the bitmap, source is not closed here.
                activity.runOnUiThread {
                    if (bitmap == null || bitmap.isRecycled) return@runOnUiThread
                    imageView.setImageBitmap(bitmap)
                    source?.close()
                }

            }

            override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {

            }
        }, CallerThreadExecutor.getInstance())

    }

    override fun displayImagePreview(activity: Activity, singer_path: String, imageView: ImageView, width: Int, height: Int) {
        val source = Fresco.getImagePipeline()
                .fetchDecodedImage(ImageRequestBuilder.newBuilderWithSource(if (singer_path.startsWith("http")) Uri.parse(singer_path) else Uri
                        .fromFile(File(singer_path))).setRequestPriority(Priority.HIGH).setResizeOptions(ResizeOptions.forDimensions(width
                        , height)).setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH).build(), activity)

        source?.subscribe(object : BaseBitmapDataSubscriber() {
            override fun onNewResultImpl(bitmap: Bitmap?) {
                if (bitmap != null && !bitmap.isRecycled) {
                    val threadInfo = Thread.currentThread()
                    // A thread named "main" is treated as the UI thread, and the bitmap is set
                    // directly. In that branch source is not closed.
                    if (threadInfo.name == "main") {
                        imageView.setImageBitmap(bitmap)
                    } else {
                        activity.runOnUiThread {
                            if (bitmap == null || bitmap.isRecycled) return@runOnUiThread

                            imageView.setImageBitmap(bitmap)

                            source?.close()
                        }
                        // After posting the work to the UI thread, the delivering thread blocks
                        // for 1000 ms before the callback returns.
                        Thread.sleep(1000)
                    }
                }


            }

            override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {

            }
        }, CallerThreadExecutor.getInstance())
    }


}
