/*
 * Collects sealing numbers for a closing vehicle, keeps them in a removable list, and passes them
 * to CloseCarSignerFragment on confirm. Scanned codes enter through scanResult, which validates,
 * caps and deduplicates them into mCloseNumList. The adapter's mDatas is that same list instance,
 * so edits from either side show up in both. A photo result runs sendPhotoNameToService, which
 * asks the server for upload data by file name, then uploadImage sends the file to OSS in the
 * background and writes the returned key and URL back onto a list entry on the UI thread.
 */
package com.velmebex.express.driveout

import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.courier.R
import com.velmebex.express.input.data.InputData
import com.velmebex.express.reimbursement.ImagePreData
import com.velmebex.express.util.TextPatternValidator
import com.velmebex.express.weight.adapter.BaseItemAdapter
import com.velmebex.express.weight.adapter.BaseViewHolder
import com.velmebex.ids.R as ViewIds
import com.velmebex.express.upload.OssUploader
import com.velmebex.widget.dialog.LoadingDialog
import com.velmebex.widget.tabview.TabView
import org.jetbrains.anko.doAsync
import retrofit2.Retrofit
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 关箱扫描面单界面
 */
class CloseCarScanFragment : BaseScanFragment() {

    /** 扫描出车单返回数据*/
    var mOutProofData: OutProofData? = null
    var loading: LoadingDialog? = null
    /** 关车上传返回图片相关信息  */
    private var mImagePreData: ImagePreData? = null
    var mProofId: String? = null
    private var mIndex = -1

    /** 14W图片列表*/
    var m14WImageList = CopyOnWriteArrayList<UploadDataOutBound>()
    /** 关箱单列表 */
    var mCloseNumList = CopyOnWriteArrayList<UploadData>()

    /**
     * Reads the out-proof data, image pre-data, 14W image list and proof id from the arguments; a
     * missing "imageData14W", or one that is not a CopyOnWriteArrayList, throws
     * NullPointerException here.
     */
    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)

        // 接收出车时的扫描信息   出车单信息    14w 图片信息
        arguments?.let {
            mOutProofData = it.getSerializable("packData") as? OutProofData
            mImagePreData = it.getSerializable("imageData") as? ImagePreData
            m14WImageList = it.getSerializable("imageData14W") as? CopyOnWriteArrayList<UploadDataOutBound> ?: throw NullPointerException()
            it.getString("packNubm")?.let {
                mProofId = it
            }
        }
        // Confirm passes the scanned list and the 14W image list as arguments, and the proof id,
        // image pre-data and out-proof data as properties, before starting the signer screen.
        requireView().findViewById<TextView>(ViewIds.id._confrim).setOnClickListener {
            val carSignerFragment = CloseCarSignerFragment()
            val bundle = Bundle()
            bundle.putSerializable("bar_list", mCloseNumList)
            bundle.putSerializable("car_14w_image_list", m14WImageList)
            carSignerFragment.arguments = bundle
            carSignerFragment.proofId = mProofId
            carSignerFragment.imagePreData = mImagePreData
            carSignerFragment.outProofData = mOutProofData
            start(carSignerFragment)
        }
        requireView().findViewById<RecyclerView>(ViewIds.id._recyclerView_num).run {
            layoutManager = LinearLayoutManager(_mActivity)
            val mAdapter = object : BaseItemAdapter<UploadData>(R.layout.item_close_car_scan_image) {
                override fun fillData(holder: BaseViewHolder, position: Int, data: UploadData) {
                    (holder.findView(R.id._text) as TextView).text = data.sealing_number
                    (holder.findView(R.id._remove) as TextView).setOnClickListener {
                        // mDatas is the same object as mCloseNumList (set below), so this removal
                        // shrinks mCloseNumList, and the counter and button state read the new
                        // size.
                        mDatas?.remove(data)
                        notifyDataSetChanged()
                        requireView().findViewById<TabView>(ViewIds.id._close_car_num).tvMiddle.text = "${mCloseNumList.size}"
                        refreshEnable()
                    }
                }
            }
            mAdapter.mDatas = mCloseNumList
            adapter = mAdapter
        }
    }

    override fun takePhotoResult(str: String, requestCode: Int?) {
        sendPhotoNameToService(str)
    }

    /**
     * 发送图片名称到服务器
     * @param imagePath String
     */
    private fun sendPhotoNameToService(imagePath: String) {

        // The dialog cannot be cancelled; it is closed either on a failed pre-upload response or
        // once the OSS upload finishes.
        loading = LoadingDialog(_mActivity)
        loading?.run {
            setCancelable(false)
            show()
        }

        lifecycleScope.launchWhenCreated {

            // 上传图片的名称 不是路径
            val imageName = imagePath.substringAfterLast("/")

            val response = Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .baseUrl(fetchCallUrl())
                .build()
                .create(DriveService::class.java)
                .uploadPrefere(imageName)
                .awaitFlashResponse()


            // A null response or any code other than 1 shows the failure toast and closes the
            // dialog; code 1 with non-null data goes on to the OSS upload.
            if (response?.code == 1) {
                (response.data as ImagePreData?)?.run {
                    uploadImage(this, imagePath)
                }

            } else {
                Toast.makeText(requireActivity(), R.string.image_loading_fail, Toast.LENGTH_SHORT).run { show() }
                loading?.dismiss()
            }
        }
    }

    /**
     * 上传到阿里云服务器
     * @param imagePreData ImagePreData
     * @param imagePath String
     */
    private fun uploadImage(imagePreData: ImagePreData, imagePath: String) {
        // The OSS upload runs off the main thread; the dialog is dismissed whatever the result,
        // but the list is only updated when the result is non-null.
        doAsync {
            val result = OssUploader.uploadFile(imagePreData.endpoint, imagePreData.access_key_id, imagePreData.signature
                , imagePreData.bucket_name, imagePreData.object_key, imagePath, imagePreData.date)
            loading?.dismiss()
            result?.run {
                requireActivity().runOnUiThread {
                    // img takes the public object_url while image_url takes the object_key.
                    mCloseNumList[mIndex].img = imagePreData.object_url
                    mCloseNumList[mIndex].image_url = imagePreData.object_key
                    requireView().findViewById<RecyclerView>(ViewIds.id._recyclerView_num).adapter?.notifyDataSetChanged()
                    refreshEnable()
                }
            }
        }
    }
    /** 刷新按钮状态*/
    fun refreshEnable() {
        // Confirm stays disabled until at least one sealing number is in the list.
        requireView().findViewById<TextView>(ViewIds.id._confrim).run {
            isEnabled = mCloseNumList.isNotEmpty()
        }
    }
    /**
     * The code is upper-cased first, so "ab12" and "AB12" count as the same entry; it must match
     * one of the two car-number patterns or it is rejected with a toast.
     */
    override fun scanResult(result: String, isFromScanner: Boolean, inputData: InputData?) {
        val code = result.toUpperCase()
        if (TextPatternValidator.isLetterCarNum_PAV(code) || TextPatternValidator.isLetterCarNum_P(code)) {
            // With 50 entries already present, the 51st is refused before the duplicate check.
            if (mCloseNumList.size >= 50) {
                Toast.makeText(requireActivity(), getString(R.string.at_least_50), Toast.LENGTH_SHORT).run { show() }
                return
            }
            if (mCloseNumList.map { it.sealing_number }.contains(code)) {
                Toast.makeText(requireActivity(), getString(R.string.already_use_proof_id), Toast.LENGTH_SHORT).run { show() }
            } else {
                // New entries start with no image fields and record whether they came from the
                // hardware scanner.
                mCloseNumList.add(UploadData(code, null, null,isFromScanner))
                requireView().findViewById<RecyclerView>(ViewIds.id._recyclerView_num).adapter?.notifyDataSetChanged()

                refreshEnable()
            }
        } else {
            Toast.makeText(requireActivity(), getString(R.string.car_tips_must_10), Toast.LENGTH_SHORT).run { show() }
            return
        }
        // Reached after both a new entry and a duplicate, but not after the cap or a pattern
        // rejection, so the counter always shows the current list size.
        requireView().findViewById<TabView>(ViewIds.id._close_car_num).run {
            tvMiddle.text = "${mCloseNumList.size}"
        }
    }

    override fun getLayoutRes(): Int = R.layout.fragment_close_car

    /**
     * Input screen parameters: the "isNoTh" flag set to true and an empty title.
     */
    override fun getInputParams(): Bundle = Bundle().apply {
            putBoolean("isNoTh", true)
            putString("title", "")
        }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
