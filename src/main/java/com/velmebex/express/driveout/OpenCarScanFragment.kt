package com.velmebex.express.driveout

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.bigbar.adapter.ConfigurableImageGridAdapter
import com.velmebex.express.courier.R
import com.velmebex.express.input.data.InputData
import com.velmebex.express.parcel.data.QuickKey
import com.velmebex.express.util.TextPatternValidator
import com.velmebex.ids.R.id as ViewIds
import com.velmebex.widget.tabview.TabView
import com.velmebex.widget.titlebar.TitleBar
import com.lzy.imagepicker.bean.ImageItem
import com.lzy.imagepicker.ui.ImageGridActivity
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.indeterminateProgressDialog
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 开箱(卸车)扫描封条界面: opened from InboundScanFragment with the scanned proof id ("packNubm")
 * and its OutProofData ("packData"). The keeper scans the seal numbers of the car, may add photos
 * of anything unusual, and confirms (ScanConfirmClickListener) to go on to CloseCarSignerFragment
 * with mType 2 (open car), which posts fleet/proof/inbound/unload/{id}.
 */
class OpenCarScanFragment : BaseScanFragment() {

    /** 出车单信息 */
    var mOutProofData: OutProofData? = null
    var mProofId: String? = null

    /** 封条列表; shared with the adapter, so the count and the rows read the same list */
    var mCarNumList = CopyOnWriteArrayList<UploadData>()

    /** 异常照片, filled by UploadResultRunnable once a photo is on OSS */
    var photoList = ArrayList<QuickKey>()

    override fun getLayoutRes(): Int = R.layout.fragment_open_car

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)
        arguments?.let {
            mOutProofData = it.getSerializable("packData") as? OutProofData
            mProofId = it.getString("packNubm")
        }
        requireView().findViewById<TitleBar>(ViewIds.titleBar).tvTitle.text = getString(R.string.confirm_open_car)
        requireView().findViewById<TabView>(ViewIds.proof_id).tvMiddle.text = mCarNumList.size.toString()
        requireView().findViewById<RecyclerView>(ViewIds._recyclerView_num).run {
            layoutManager = LinearLayoutManager(_mActivity)
            adapter = OpenCarScanAdapter(this@OpenCarScanFragment, R.layout.item_close_car_scan_image).also {
                it.mDatas = mCarNumList
            }
        }
        requireView().findViewById<RecyclerView>(ViewIds._photoRecyclerView).run {
            layoutManager = GridLayoutManager(_mActivity, 3)
            adapter = ConfigurableImageGridAdapter().apply {
                setImages(photoList)
                setOnItemClickListener(object : ConfigurableImageGridAdapter.OnItemClickListener {
                    override fun onItemClick(view: View, position: Int) {
                        // Only the add tile takes a new photo; existing photos stay as they are.
                        if (position == ADD_PHOTO_POSITION) {
                            val intent = Intent(_mActivity, ImageGridActivity::class.java)
                            intent.putExtra("TAKE", true)
                            startActivityForResult(intent, REQUEST_CODE_UNUSUAL_PHOTO)
                        }
                    }
                })
            }
        }
        requireView().findViewById<TextView>(ViewIds._confrim).setOnClickListener(ScanConfirmClickListener(this))
        refreshEnable()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_CODE_UNUSUAL_PHOTO || data == null) return
        val items = data.getSerializableExtra("extra_result_items") as? ArrayList<ImageItem> ?: return
        items.forEach { sendPhotoNameToService(it) }
    }

    /**
     * Asks the server for an OSS upload slot named after the photo file, then uploads the photo in
     * the background (UploadAction); UploadResultRunnable adds it to photoList.
     */
    private fun sendPhotoNameToService(imageItem: ImageItem) {
        val progressDialog = requireActivity().indeterminateProgressDialog(getString(R.string.image_uploading), null, null)
        progressDialog.setCancelable(false)
        lifecycleScope.launchWhenCreated {
            val response = Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(fetchCallUrl())
                .build()
                .create(DriveService::class.java)
                .uploadOutUnusualPhoto((imageItem.path ?: "").substringAfterLast("/"))
                .awaitFlashResponse()
            val imagePreData = response?.takeIf { it.code == 1 }?.data
            if (imagePreData == null) {
                progressDialog.dismiss()
                Toast.makeText(requireActivity(), R.string.image_loading_fail, Toast.LENGTH_SHORT).show()
                return@launchWhenCreated
            }
            doAsync(ProgressDismissHandler(progressDialog), UploadAction(this@OpenCarScanFragment, imagePreData, imageItem, progressDialog))
        }
    }

    /** 刷新按钮状态: confirm needs at least one seal number */
    fun refreshEnable() {
        requireView().findViewById<TextView>(ViewIds._confrim).isEnabled = mCarNumList.isNotEmpty()
    }

    override fun scanResult(result: String, isFromScanner: Boolean, inputData: InputData?) {
        // Same seal rules as closing a car: upper case, a valid seal pattern, at most 50, no repeats.
        val code = result.toUpperCase()
        if (!TextPatternValidator.isLetterCarNum_PAV(code) && !TextPatternValidator.isLetterCarNum_P(code)) {
            Toast.makeText(requireActivity(), getString(R.string.car_tips_must_10), Toast.LENGTH_SHORT).show()
            return
        }
        if (mCarNumList.size >= 50) {
            Toast.makeText(requireActivity(), getString(R.string.at_least_50), Toast.LENGTH_SHORT).show()
            return
        }
        if (mCarNumList.any { it.sealing_number == code }) {
            Toast.makeText(requireActivity(), getString(R.string.already_use_proof_id), Toast.LENGTH_SHORT).show()
            return
        }
        mCarNumList.add(UploadData(code, null, null, isFromScanner))
        requireView().findViewById<RecyclerView>(ViewIds._recyclerView_num).adapter?.notifyDataSetChanged()
        requireView().findViewById<TabView>(ViewIds.proof_id).tvMiddle.text = mCarNumList.size.toString()
        refreshEnable()
    }

    companion object {
        /** position ConfigurableImageGridAdapter reports for its add tile */
        const val ADD_PHOTO_POSITION = -1
        const val REQUEST_CODE_UNUSUAL_PHOTO = 1301
    }
}
