package com.velmebex.express.web

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.view.View
import android.webkit.WebView
import androidx.fragment.app.Fragment
import com.velmebex.camera.PhotoCapture

/**
 * Lets an `<input type="file">` in the page pick an image: it keeps the page's callback
 * ([valueCallbacks]; [valueCallback] is the single-file form WebViewFragment also answers) and offers the
 * camera (request 164) or the album (request 165). WebViewFragment's
 * onActivityResult hands the picked file back through these callbacks. When the page asks for
 * the camera only ([onlyCameraAllowed], set by fle_cameraType), the camera opens directly.
 */
open class FileUploadWebChromeClient(private val fragment: Fragment) : WebChromeClient() {
    companion object {
        // The album pick (165) answers the multi-file callback; request 1 the single-file one (as web.WebViewFragment reads them).
        const val REQUEST_CODE_LOLIPOP = 165
        const val RESULT_CODE_ICE_CREAM = 1
    }


    var valueCallbacks: ValueCallback<Array<Uri>>? = null
    var valueCallback: ValueCallback<Uri>? = null
    var onlyCameraAllowed = false
    var mImageChoosePop: ImageChoosePop? = null

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        valueCallbacks?.onReceiveValue(null)
        valueCallbacks = filePathCallback
        choose(webView)
        return true
    }

    private fun choose(anchor: View) {
        if (onlyCameraAllowed) {
            takePhoto()
            return
        }
        val activity = fragment.activity ?: return cancel()
        val pop = mImageChoosePop ?: ImageChoosePop(activity, ::takePhoto, ::chooseAlbum, ::cancel)
        mImageChoosePop = pop
        pop.show(anchor)
    }

    private fun takePhoto() {
        val context = fragment.context ?: return cancel()
        var started = false
        PhotoCapture.dispatchTakePictureIntent(context, context.packageName) {
            started = true
            fragment.startActivityForResult(it, 164)
        }
        if (!started) cancel()
    }

    private fun chooseAlbum() {
        val intent = Intent(Intent.ACTION_PICK, null)
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
        fragment.startActivityForResult(intent, REQUEST_CODE_LOLIPOP)
    }

    private fun cancel() {
        valueCallbacks?.onReceiveValue(null)
        valueCallbacks = null
        valueCallback?.onReceiveValue(null)
        valueCallback = null
    }
}
