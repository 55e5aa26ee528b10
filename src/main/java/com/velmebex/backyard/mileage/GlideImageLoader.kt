/*
 * Implements the image picker's ImageLoader by loading local files or http(s) URLs through
 * Fresco's image pipeline. Both display methods build the same high-priority request, resized to
 * the given width and height, and subscribe a bitmap subscriber. The subscriber hops to the UI
 * thread, sets a copy of the decoded bitmap on the ImageView and then closes the data source.
 * Failed loads leave the ImageView unchanged, and clearMemoryCache does nothing.
 */
package com.velmebex.backyard.mileage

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

class GlideImageLoader : ImageLoader {

    override fun displayImage(activity: Activity, path: String, imageView: ImageView, width: Int, height: Int) {
        val imagePipeline = Fresco.getImagePipeline()
        val imageRequest = ImageRequestBuilder.newBuilderWithSource(if (path.startsWith("http"))Uri.parse(path) else Uri.fromFile(File(path)))
                .setRequestPriority(Priority.HIGH)
                .setResizeOptions(ResizeOptions.forDimensions(width, height))
                .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                .build()
        // The activity is passed as the caller context for this request.
        val dataSource = imagePipeline.fetchDecodedImage(imageRequest, activity)
        if (dataSource != null) {
            // CallerThreadExecutor runs the callback on whichever thread delivers the result,
            // which is why the subscriber switches to the UI thread itself.
            dataSource.subscribe(ImageSubscriber(activity, imageView, dataSource), CallerThreadExecutor
                    .getInstance())
        }
    }

    override fun displayImagePreview(activity: Activity, path: String, imageView: ImageView, width: Int, height: Int) {
        val imagePipeline = Fresco.getImagePipeline()
        // Same request as displayImage; only the subscriber type differs.
        val imageRequest = ImageRequestBuilder.newBuilderWithSource(if (path.startsWith("http"))Uri.parse(path) else Uri.fromFile(File(path)))
                .setRequestPriority(Priority.HIGH)
                .setResizeOptions(ResizeOptions.forDimensions(width, height))
                .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                .build()
        val dataSource = imagePipeline.fetchDecodedImage(imageRequest, activity)
        if (dataSource != null) {
            dataSource.subscribe(PreviewSubscriber(activity, imageView, dataSource), CallerThreadExecutor
                    .getInstance())
        }
    }

    override fun clearMemoryCache() {
    }

    /**
     * Keeps the data source so it can be closed once the bitmap has been shown.
     */
    private class ImageSubscriber(private val activity: Activity, private val imageView: ImageView,
                                  private val source: DataSource<CloseableReference<CloseableImage>>) : BaseBitmapDataSubscriber() {
        override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
        }

        public override fun onNewResultImpl(bitmap: Bitmap?) {
            activity.runOnUiThread(PostBitmapRunnable(this, bitmap))
        }

        private class PostBitmapRunnable(private val subscriber: ImageSubscriber,
                                         private val bitmap: Bitmap?) : Runnable {
            override fun run() {
                // This already runs on the UI thread, where runOnUiThread executes
                // SetBitmapRunnable at once; a bitmap the pipeline has already recycled is
                // skipped.
                if (bitmap != null && !bitmap!!.isRecycled()) {
                    subscriber.activity.runOnUiThread(SetBitmapRunnable(this))
                }
            }

            class SetBitmapRunnable(private val post: PostBitmapRunnable) : Runnable {
                override fun run() {
                    // The immutable copy with the same config gives the ImageView its own pixels,
                    // so closing the source afterwards, which releases the pipeline's decoded
                    // image, does not affect what is shown.
                    post.subscriber.imageView.setImageBitmap(post.bitmap!!.copy(post.bitmap!!.config, false))
                    if (post.subscriber.source != null) {
                        post.subscriber.source!!.close()
                    }
                }
            }
        }

    }

    /**
     * Same flow as ImageSubscriber, used by displayImagePreview.
     */
    private class PreviewSubscriber(private val activity: Activity, private val imageView: ImageView,
                                    private val source: DataSource<CloseableReference<CloseableImage>>) : BaseBitmapDataSubscriber() {
        override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
        }

        public override fun onNewResultImpl(bitmap: Bitmap?) {
            activity.runOnUiThread(PostPreviewBitmapRunnable(this, bitmap))
        }

        private class PostPreviewBitmapRunnable(private val subscriber: PreviewSubscriber,
                                         private val bitmap: Bitmap?) : Runnable {
            override fun run() {
                if (bitmap != null && !bitmap!!.isRecycled()) {
                    subscriber.activity.runOnUiThread(SetPreviewBitmapRunnable(this))
                }
            }

            class SetPreviewBitmapRunnable(private val post: PostPreviewBitmapRunnable) : Runnable {
                override fun run() {
                    post.subscriber.imageView.setImageBitmap(post.bitmap!!.copy(post.bitmap!!.config, false))
                    if (post.subscriber.source != null) {
                        post.subscriber.source!!.close()
                    }
                }
            }
        }

    }

}
