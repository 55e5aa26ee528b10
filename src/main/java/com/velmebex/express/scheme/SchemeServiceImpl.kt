/*
 * Turns velmebex or flashbackyard links on host fe into screens. process(uri) makes the path into
 * a type and the encoded query into a bundle through BundleSerializer, then calls process(bundle).
 * That method switches on type to open a web page, open the barcode auth screen, or call
 * dispatchPage. dispatchPage either offers to save an image or sends an ACTION_VIEW intent built
 * from PREFIX plus singer_path.
 */
package com.velmebex.express.scheme

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import com.velmebex.express.courier.R
import com.velmebex.express.util.BundleSerializer
import com.velmebex.express.web.FlashWebActivity
import com.velmebex.ui.media.ImageDownloader
import org.jetbrains.anko.alert
import org.jetbrains.anko.startActivity

class SchemeServiceImpl(private val mContext: Context) : SchemeService {

    override fun process(uri: Uri): Int {
        // Scheme and host match case-insensitively; anything else returns -1 without parsing.
        if (uri.scheme != null && (uri.scheme.equals(SchemeService.SCHEME, true) || uri.scheme.equals(
                "flashbackyard",
                true
            ))
            && uri.host.equals(SchemeService.HOST, true)
        ) {
            val bundle = Bundle();
            bundle.putString(
                SchemeKeys.KEY_TYPE,
                uri.path?.run { this.substring(1, this.length) })
            bundle.putBundle(SchemeKeys.KEY_BIZPARAM, BundleSerializer.serialBundle(uri.encodedQuery))
            return process(bundle)
        } else {
            return -1
        }
    }

    override fun process(bundleParam: Bundle): Int {
        val type = bundleParam.getString(SchemeKeys.KEY_TYPE)
        val params = bundleParam.getBundle(SchemeKeys.KEY_BIZPARAM)
        // Returns -2 only when both are missing; a type with null params still reaches the switch.
        if (type.isNullOrEmpty() && params == null) {
            return -2;
        }

        val code = when (type) {
            "browser", "html" -> {
                val url = params?.getString("url")
                // A missing url also returns 2, the same code as a page that opened.
                if (url.isNullOrEmpty()) return 2
                mContext.startActivity<FlashWebActivity>(FlashWebActivity.WEB_PARAM_URL to url)
                2
            }
            "auth" -> {
                mContext.startActivity<AuthByBarCodeActivity>(
                    "fragment_class_name" to AuthByBarcodeFragment::class.java.canonicalName,
                    "params" to params
                )
                0
            }
            "page" -> {
                // Passes stage 4, which is returned unless singer_path is absent.
                dispatchPage(params!!, 4)
            }
            else -> {
                // Unknown types, and a null type with params, return 0.
                0
            }
        }
        return code
    }

    private fun dispatchPage(paramBundle: Bundle, stage: Int): Int {
        val processStage = stage
        val singer_path = paramBundle.getString(SchemeKeys.KEY_PAGEPATH) ?: return -1
        if (singer_path == "saveimage") {
            val imagePath = paramBundle.getString("image")
            if (!TextUtils.isEmpty(imagePath)) {
                // The download starts only after the user confirms; an empty image skips the
                // dialog but still returns the stage.
                mContext.alert(R.string.save_image_to_local) {
                    negativeButton(mContext.getString(com.velmebex.express.update.R.string.cancel)) {}
                    positiveButton(
                        mContext.getString(com.velmebex.express.update.R.string.confirm)
                    ) {
                        ImageDownloader().downloadUrl(
                            mContext,
                            imagePath!!
                        )
                    }
                }.show()
            }
            return processStage
        }
        try {
            val intent = Intent();
            intent.action = Intent.ACTION_VIEW;
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.data = Uri.parse(SchemeService.PREFIX + singer_path);
            intent.putExtra(SchemeKeys.KEY_BIZPARAM, paramBundle);
            mContext.startActivity(intent);
        } catch (ex: ActivityNotFoundException) {
            // When no activity matches, the error is only printed and the stage is still returned.
            ex.printStackTrace()
        }
        return processStage
    }

}
