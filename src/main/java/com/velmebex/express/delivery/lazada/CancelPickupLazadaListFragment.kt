/*
 * Closes out a pickup that has unfinished parcels. It loads return reasons from LazadaService,
 * flattens sub-reasons into one list, counts the entries of cancelListOf per reason code, and
 * shows them in a RecyclerView; tapping a row opens LazadaCancelDetailFragment. Confirm needs a
 * signature drawn in WriteActivity. The fragment requests upload parameters, sends the image to
 * OSS, stores the object key and URL on mSignImage, and returns cancelListOf with the key as the
 * fragment result. mSignImage is shared by onActivityResult, submitEnable and the confirm handler.
 */
package com.velmebex.express.delivery.lazada

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.facebook.drawee.view.SimpleDraweeView
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.courier.R
import com.velmebex.express.delivery.SignerFragment
import com.velmebex.express.delivery.WriteActivity
import com.velmebex.express.lazada.LazadaCancelData
import com.velmebex.express.lazada.LazadaReturnReason
import com.velmebex.express.lazada.LazadaService
import com.velmebex.express.lazada.LazadaUnfinishData
import com.velmebex.express.pickup.PickupActivity
import com.velmebex.express.reimbursement.ImagePreData
import com.velmebex.express.task.data.ImageInfo
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.express.weight.adapter.BaseItemAdapter
import com.velmebex.express.weight.adapter.BaseViewHolder
import com.velmebex.express.upload.OssUploader
import com.velmebex.widget.dialog.LoadingDialog
import com.velmebex.widget.input.ClearImageEditText
import com.velmebex.widget.titlebar.TitleBar
import java.io.Serializable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Retrofit

class CancelPickupLazadaListFragment : LoggingFragment()  {

    /**
     * Read when the view is prepared; if it is null, the failed count shows the text "null",
     * because toString on a nullable value gives that string.
     */
    var cancelData: LazadaUnfinishData? = null
    /**
     * Entries are matched to reasons by comparing category with the reason code. It must be
     * non-null when an upload succeeds, since the cast to Serializable would otherwise throw.
     */
    var cancelListOf: List<LazadaCancelData>? = null

    /**
     * Stays null until WriteActivity returns a file; a non-null value is one of the two conditions
     * for enabling confirm, and after upload it carries the OSS object key.
     */
    private var mSignImage: ImageInfo? = null


    override fun getLayoutRes(): Int = R.layout.fragment_cancel_pickup_list

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // 12 is the request code that toWriteName passes to startActivityForResult.
            12 -> {
                if (resultCode == WriteActivity.RESULT_CODE && data != null) {
                    // The extra holds the path of the saved signature, which is decoded straight
                    // from disk into the view.
                    val stringExtra = data.getStringExtra("fileName")
                    stringExtra?.let {
                        mSignImage = ImageInfo(stringExtra, null, null)
                        val signImg = view?.findViewById<SimpleDraweeView>(R.id.iv_signature)
                        signImg?.setImageBitmap(BitmapFactory.decodeFile(stringExtra))
                        view?.findViewById<SimpleDraweeView>(R.id.iv_signature)?.visibility =
                            View.VISIBLE
                        // Re-evaluated here because a signature now exists.
                        submitEnable()
                    }
                }
            }
        }
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        requireView().findViewById<TitleBar>(R.id.titleBar).back.setOnClickListener { pop() }

        lifecycleScope.launchWhenCreated {
            // A non-cancelable dialog blocks input while the reasons load.
            val loadingDialog = LoadingDialog(_mActivity)
                .apply {
                    setCancelable(false)
                    show()
                }

            // Retrofit is built per call from fetchCallUrl. The dismiss in also runs even when
            // awaitFlashResponse yields null, and then no reasons are listed.
            val result = Retrofit.Builder().client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .baseUrl(fetchCallUrl()).build()
                .create(LazadaService::class.java).getReturnReason().awaitFlashResponse()
                .also { loadingDialog.dismiss() }


            // Parents with a non-empty sub_reason_list are replaced by their subs, for example
            // A(subs A1, A2) and B(no subs) become [A1, A2, B].
            val arrayList = arrayListOf<LazadaReturnReason>()
            result?.data?.forEach {
                if (it.sub_reason_list != null && it.sub_reason_list!!.isNotEmpty()){
                    arrayList.addAll(it.sub_reason_list!!)
                }else{
                    arrayList.add(it)
                }
            }


            val adapter = object: BaseItemAdapter<LazadaReturnReason>(R.layout.item_lazada_cancel_parcel_view){
                override fun fillData(holder: BaseViewHolder, position: Int, data: LazadaReturnReason) {

                    (holder.findView(R.id._reason) as TextView).text = data.meassage
                    (holder.findView(R.id._num) as TextView).text = data.count.toString()

                    holder.itemView.setOnClickListener {
                        LazadaCancelDetailFragment().also {
                            // The detail screen gets exactly the entries counted for this row,
                            // because it uses the same category-to-code filter.
                            it.cancelList = cancelListOf?.filter { it.category != null && it.category == data.code}
                            it.reason = data.meassage
                        }.also { start(it) }
                    }

                }
            }
            requireView().findViewById<RecyclerView>(R.id._recy).adapter = adapter
            // Counts are written before addData, so rows bind with them; map is used only for its
            // side effect. With categories [x, x, y], reason x gets 2; a null cancelListOf gives
            // 0.
            arrayList.map {
                val count = cancelListOf?.filter { v -> v.category != null && v.category == it.code }?.size ?: 0
                it.count = count
            }
            adapter.addData(arrayList)
        }


        // Taken from the hosting PickupActivity; if the host is another activity or the list is
        // absent, the success count shows "null".
        val quickPickupDetail = (_mActivity as? PickupActivity)?.mQuickPickupDetail
        val collected_parcels = quickPickupDetail?.collected_parcels?.size


        requireView().findViewById<TextView>(R.id._success_num).text = collected_parcels.toString() // 收货成功
        requireView().findViewById<TextView>(R.id._failed_num).text = cancelData?.need_pickup_count.toString()


        requireView().findViewById<TextView>(R.id._courier).text =
            "${UserDataServiceFileImpl.getInstance().userInfo?.staff_info_name}(${UserDataServiceFileImpl.getInstance().userInfo?.staff_info_id})" // 取件员

        requireView().findViewById<TextView>(R.id.to_sign).setOnClickListener {
            toWriteName()
        }

        requireView().findViewById<TextView>(R.id._confirm).setOnClickListener {
            hideSoftInput()
            val dialog = LoadingDialog(_mActivity).apply {
                setCancelable(false)
                show()
            }

            lifecycleScope.launchWhenCreated {
                // With no signature the dialog just closes and nothing is sent.
                if (mSignImage?.ImagePath == null) {
                    dialog.dismiss()
                    return@launchWhenCreated
                }

                // The upload parameters are requested for the same file name that toWriteName
                // asked WriteActivity to write.
                val imagePreData = Retrofit.Builder().client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl()).build()
                    .create(LazadaService::class.java)
                    .signerUploadPrefer("${SignerFragment.singer_path}lazadasigner.jpg").awaitFlashResponse()
                    ?: kotlin.run {
                        dialog.dismiss()
                        return@launchWhenCreated
                    }

                // Only code 1 counts as success; any other value aborts silently.
                if (imagePreData.code != 1) {
                    dialog.dismiss()
                    return@launchWhenCreated
                }

                imagePreData.data.let { data ->
                    val path = mSignImage?.ImagePath
                    val result = uploadImage(data, path!!)
                    // Only HTTP 200 from OSS completes the flow; anything else falls through to
                    // the final dismiss, leaving the user on this screen to try again.
                    if (result != null && result.statusCode == 200) {
                        dialog.dismiss()
                        mSignImage!!.let {
                            it.imageObjectKey = data.object_key
                            it.imageUrl = data.object_url
                        }


                        // The caller reads the keys cancel_data and cancel_signer.
                        setFragmentResult(Activity.RESULT_OK, Bundle().also {
                            it.putSerializable("cancel_data", cancelListOf as Serializable)
                            it.putString("cancel_signer", mSignImage!!.imageObjectKey)
                        })
                        pop()
                    }
                }

                // Reached when the upload result is null or not 200.
                dialog.dismiss()
            }
        }

        // Each edit rechecks whether confirm may be enabled.
        requireView().findViewById<ClearImageEditText>(R.id.editText).addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                submitEnable()
            }

        })

    }

    /**
     * Needs both a signature and non-blank text; the text itself is not put into the result.
     */
    fun submitEnable(){
        requireView().findViewById<TextView>(R.id._confirm).isEnabled = mSignImage != null && !requireView().findViewById<ClearImageEditText>(R.id.editText).text.isNullOrBlank()
    }

    /**
     * Tells WriteActivity where to save the drawing and which confirmation notice to show; the
     * result arrives in onActivityResult under request 12.
     */
    fun toWriteName(){
        val intent = Intent(context, WriteActivity::class.java)
            .putExtra("fileName", "${SignerFragment.singer_path}lazadasigner.jpg")
            .putExtra("mark", getString(R.string.your_signature_on_this_means_that_you_have_confirmed))
        startActivityForResult(intent, 12)
    }

    /**
     * Merges the lifecycle scope context with Dispatchers.Default so the upload runs off the main
     * thread. The image is sent uncompressed, and the result is whatever OssUploader returns,
     * possibly null.
     */
    private suspend fun uploadImage(data: ImagePreData,path:String): PutObjectResult? {
        return withContext(lifecycleScope.coroutineContext + Dispatchers.Default) {
            OssUploader.uploadFile(data.endpoint, data.access_key_id, data.signature, data.bucket_name, data.object_key, path, data.date, withCompress = false)
        }
    }



    override fun onDestroyView() {
        super.onDestroyView()
    }

}
