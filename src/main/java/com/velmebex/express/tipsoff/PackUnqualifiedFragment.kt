/*
 * Drives a screen for reporting one parcel as unqualified. It shows the parcel number held in mPno
 * and loads reason tags from the "violate_reason_type_category" config. The confirm button stays
 * enabled only while at least one tag and one photo are chosen. Photo handling comes from the
 * parent, with getResponse supplying the per-file upload request. Once every photo in mPhotos has
 * an object key, upLoadFinish posts the report and closes the activity on a non-null response.
 * mPno must be set before submitting, since it is dereferenced with !!.
 */
package com.velmebex.express.tipsoff

import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.ResponseData
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.configuration.ConfigurationReader
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.courier.R
import com.velmebex.express.helper.DeliveryHelper
import com.velmebex.express.reimbursement.ImagePreData
import com.velmebex.widget.flowlayout.FlowLayout
import com.velmebex.widget.flowlayout.TagAdapter
import kotlinx.android.synthetic.main.fragment_pack_unqualified.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class PackUnqualifiedFragment : UploadUiFragment() {
    /**
     * A new Retrofit client is built on each call, and the upload descriptor for this file name is
     * requested through TipsOffService.
     */
    override suspend fun getResponse(fileName: String): ResponseData<ImagePreData>? {
        return Retrofit.Builder().client(OKHttpWrapper.getClientInstance())
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(fetchCallUrl())
            .build()
            .create(TipsOffService::class.java)
            .upLoadImage(fileName).awaitFlashResponse()
    }

    override val photoView: RecyclerView get() {
        return _recy
    }

    /**
     * Tag clicks call this after each toggle, so the button tracks the current selection; the
     * photo count must also be non-zero.
     */
    override fun judgeEnable() {
        _confirm.isEnabled =
            mSelectConfig.isNotEmpty() && mPhotos.isNotEmpty()
    }

    override fun getLayoutRes(): Int =
        R.layout.fragment_pack_unqualified
    var mPno: String? = null
    /**
     * Reason tags currently picked by the user; their ids are sent on submit.
     */
    var mSelectConfig = mutableSetOf<ConfigItem>()

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)
        // Runs only while the fragment is resumed, so the views it touches exist.
        lifecycleScope.launchWhenResumed {
            parcelId.tvMiddle.text = mPno
            var configItems =
                DeliveryHelper.deliveryService.getConfigItem("violate_reason_type_category")
            // An empty config triggers one refresh of the local store on the IO dispatcher and one
            // more lookup; if that is still empty, no adapter is set and no tags appear.
            if (configItems.isNullOrEmpty()) {
                withContext(Dispatchers.IO) {
                    ConfigurationReader.instance().refreshDb()
                }
                configItems =
                    DeliveryHelper.deliveryService.getConfigItem("violate_reason_type_category")
            }
            configItems?.apply {
                tagList?.adapter = object : TagAdapter<Any>(this) {
                    override fun getView(parent: FlowLayout, position: Int, t: Any): View {
                        val res = View.inflate(context, R.layout.textview_mark, null)
                        res as TextView
                        res.text = (t as ConfigItem).text
                        return res
                    }
                }
            }
            // Setting the limit to the item count lets the user pick any number of tags, e.g. 5
            // items allows 1 to 5; a null list gives 0.
            tagList.setMaxSelectCount(configItems?.size ?: 0)
            tagList.setOnTagClickListener { view, position, parent ->
                val item = configItems!![position]
                // Clicking a tag twice removes it again, so the set holds each item at most once.
                if (mSelectConfig.contains(item)) {
                    mSelectConfig.remove(item)
                } else {
                    mSelectConfig.add(item)
                }
                judgeEnable()
            }
            /**
             * 提交
             */
            _confirm.setOnClickListener {
                lifecycleScope.launchWhenCreated {
                    upLoad()
                }
            }
        }
    }

    override suspend fun upLoadFinish() {
        // Nothing is submitted while a photo still lacks its uploaded object key
        if (mPhotos.any { it.objectKey == null }) return
        // Submits the parcel number, the selected reason ids as Int, the comment text and the
        // photo object keys in mPhotos order.
        val res: ResponseData<Any>? = Retrofit.Builder().client(OKHttpWrapper.getClientInstance())
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(fetchCallUrl())
            .build()
            .create(TipsOffService::class.java)
            .unqualifiedPackage(
                UnqualifiedPackageBody(
                    mPno!!, mSelectConfig.map { it.id.toInt() },
                    _comment.text.toString(),
                    mPhotos.map { it.objectKey!! })
            ).awaitFlashResponse()
        // Only a non-null response shows the success toast and finishes the activity; otherwise
        // the user stays on the form.
        if (res != null) {
            Toast.makeText(requireActivity(), getString(R.string.submitSuccess), Toast.LENGTH_SHORT)
                .show()
            _mActivity.finish()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
