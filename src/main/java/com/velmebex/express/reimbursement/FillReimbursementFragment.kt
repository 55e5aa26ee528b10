/*
 * Lets a courier fill in and submit a reimbursement claim with a category, amount, invoice number,
 * note and photos. onViewPrepared first reads the category list from configuration and only then
 * builds the popup, listeners, picker and image grid, because the popup adapter wraps dataList.
 * Each picked photo is uploaded on its own: the server is asked for upload data for the file name,
 * OssUploader sends the file, and the returned object key and URL are appended as a pair.
 * selImageList and imageUrlList stay index-aligned, since they grow together on upload and are
 * pruned together after preview. Submit validates the form, then posts ReimburseBody with the
 * category id, the amount times 100 and the collected object keys.
 */
package com.velmebex.express.reimbursement

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import com.velmebex.express.upload.OssUploader
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.bigbar.ImageDisplayActivity
import com.velmebex.express.configuration.ConfigurationReader
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.courier.R
import com.velmebex.express.login.Login
import com.velmebex.express.permission.PermissionFragment
import com.velmebex.express.permission.toTakePhotoWithPermissionCheck
import com.velmebex.express.reimbursement.adpater.ReimburseCategoryAdapter
import com.velmebex.express.reimbursement.imagepicker.GlideImageLoader
import com.velmebex.express.reimbursement.imagepicker.ImagePickerAdapter
import com.velmebex.widget.dialog.LoadingDialog
import com.lzy.imagepicker.ImagePicker
import com.lzy.imagepicker.bean.ImageItem
import com.lzy.imagepicker.ui.ImageGridActivity
import kotlinx.android.synthetic.main.fragment_fill_reimbrusement.*
import kotlinx.android.synthetic.main.pop_reimbursement.view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.support.v4.longToast
import org.jetbrains.anko.support.v4.toast
import retrofit2.Retrofit
import java.io.IOException

class FillReimbursementFragment : PermissionFragment(){

    companion object {
        const val REQUEST_CODE_SELECT = 100    //添加图片标识
        const val REQUEST_CODE_PREVIEW = 101   //查看大图标识
        /**
         * Grid position that ImagePickerAdapter reports for a click that should start the photo
         * flow rather than a preview.
         */
        const val IMAGE_ITEM_ADD = -1
    }

    private val maxImgCount = 9              //允许选择图片最大数
    /**
     * -1 means no category has been picked yet, and submit refuses to send until the popup sets a
     * real id.
     */
    private var categoryId = -1
    /**
     * The popup adapter holds this same list, so it must be filled before initPopWindow runs.
     */
    private val dataList = ArrayList<ConfigItem>()
    private lateinit var mPopWindow :PopupWindow
    private var selImageList = ArrayList<ImageItem>() //当前选择的所有图片
    /**
     * Holds the latest list returned by the picker or by the preview screen.
     */
    private var images: ArrayList<ImageItem>? = null
    /**
     * Object keys of uploaded images, sent in the body; entry i belongs to selImageList entry i.
     */
    internal val imageUrlList: ArrayList<String>  = ArrayList<String>()//上传返回的图片地址合集
    lateinit var mAdapter:ImagePickerAdapter
    override fun getLayoutRes()= R.layout.fragment_fill_reimbrusement

    private fun initImagePicker(){
        // ImagePicker is a singleton, so these settings persist, and toTakePhoto later lowers
        // selectLimit to the free slots.
        val imagePicker = ImagePicker.getInstance()
        imagePicker.imageLoader = GlideImageLoader()   //设置图片加载器
        imagePicker.isShowCamera = true                //显示拍照按钮
        imagePicker.isCrop = false                        //不进行裁剪
        imagePicker.selectLimit = maxImgCount             //允许选择图片最大数
        imagePicker.outPutX = 200                         //保存文件的宽度。单位像素
        imagePicker.outPutY = 200                         //保存文件的高度。单位像素
    }

    private fun initListener(){
        fill_reimbursement_title.back.setOnClickListener {//返回
            _mActivity.onBackPressed()
        }
        tv_classes.setOnClickListener {
            mPopWindow.showAsDropDown(fl_frame)
        }
        submit_reimbrusement.setOnClickListener {
            // Checks run in order: category, amount, invoice text, at least one uploaded image,
            // then a numeric invoice, and the first failure shows its toast and stops.
            if (categoryId == -1){
                toast(R.string.hint_choose_reimburse_category)
                return@setOnClickListener
            }
            if (TextUtils.isEmpty(edt_money.text?.trim())){
                toast(R.string.input_reimbursement_money)
                return@setOnClickListener
            }
            if (TextUtils.isEmpty(edit_invoice.text?.trim())) {
                toast(R.string.hint_invoicenumbe_notnull)
                return@setOnClickListener
            }
            if (imageUrlList.size == 0) {
                toast(R.string.photo_not_null)
                return@setOnClickListener
            }
            // Text that is not a whole Int, such as "12a" or a number too large for Int, passes
            // the emptiness check but becomes null here and gets the same hint.
            val invoice = edit_invoice.text.toString().toIntOrNull()
            if (invoice == null) {
                toast(R.string.hint_invoicenumbe_notnull)
                return@setOnClickListener
            }
            // The entered amount is multiplied by 100 before sending, e.g. "12" is sent as 1200 and "12.50" as 1250.
            val money = Math.round(edt_money.text.toString().toDouble() * 100)
            // The dialog is dismissed in finally, so it closes on success, on a null response and
            // on each caught error.
            val loading = LoadingDialog(_mActivity)
            loading.show()
            lifecycleScope.launchWhenCreated {
                try {
                    // A Retrofit instance is built for every submit, using the shared OkHttp
                    // client and the base URL from fetchCallUrl.
                    val retrofit = Retrofit.Builder()
                        .client(OKHttpWrapper.getClientInstance())
                        .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                        .baseUrl(fetchCallUrl())
                        .build()
                    val reimburementService = retrofit.create(ReimburesementService::class.java)
                    val reimburesementBody = ReimburseBody(categoryId,money,edt_note.text.toString(),invoice,imageUrlList)
                    // A null response ends the coroutine with no toast and no result; only a
                    // non-null one reports success.
                    val response = reimburementService.submitReimburse(reimburesementBody).awaitFlashResponse(false, true, true) ?: return@launchWhenCreated
                    toast(R.string.reimbrusement_success)
                    // Reports RESULT_OK with an empty Bundle to the caller before leaving the
                    // screen.
                    setFragmentResult(Activity.RESULT_OK,Bundle())
                    _mActivity.onBackPressed()
                }catch (flashResponse: FlashErrorResponse){
                    // Error code 100112 sends the user through Login.instance.reLogin(), while any
                    // other server error shows the server's message.
                    if (flashResponse.errorResponse.code == 100112) {
                        Login.instance.reLogin()
                    } else {
                        longToast(flashResponse.errorResponse.message)
                    }
                }catch (e: IOException){
                    toast(R.string.network_is_unreachable)
                } finally {
                    loading.dismiss()
                }
            }

        }
    }

    private fun initPopWindow() {
        val v = View.inflate(context, R.layout.pop_reimbursement, null)
        mPopWindow = PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // A background drawable is set and outside touches are enabled, so a tap outside the list
        // closes the popup.
        mPopWindow.setBackgroundDrawable(BitmapDrawable())
        val adapter = ReimburseCategoryAdapter(dataList)
        v.list_reimburse_category.adapter = adapter
        v.list_reimburse_category.setOnItemClickListener{ _, _, i, _ ->
            tv_classes.text = dataList[i].text
            // Stores the chosen item's id so submit can pass its check and send it.
            categoryId = dataList[i].id.toInt()
            mPopWindow.dismiss()
        }
        // The popup does not take focus, so the fragment's views keep input while it is open.
        mPopWindow.isFocusable = false
        mPopWindow.isOutsideTouchable = true
    }

    private fun initWidget() {
        mAdapter = ImagePickerAdapter(_mActivity, selImageList, maxImgCount)
        mAdapter.setOnItemClickListener(object : ImagePickerAdapter.OnRecyclerViewItemClickListener{
            override fun onItemClick(view: View, position: Int) {
                when(position) {
                    // The add position goes through the permission check before toTakePhoto opens
                    // the picker; any other position opens a preview at that index.
                    IMAGE_ITEM_ADD -> toTakePhotoWithPermissionCheck(IMAGE_ITEM_ADD)
                    else -> { //启动图片预览
                        val intent = Intent(_mActivity, ImageDisplayActivity::class.java)
                        intent.putExtra("extra_image_items", mAdapter.images as ArrayList<ImageItem>)
                        intent.putExtra("selected_image_position", position)
                        intent.putExtra("extra_from_items",true)
                        // The preview screen returns its remaining items, which onActivityResult
                        // uses to prune both lists.
                        startActivityForResult(intent, REQUEST_CODE_PREVIEW)
                    }
                }
            }

        })
        // Thumbnails are laid out in three columns.
        recyclerView.layoutManager = GridLayoutManager(_mActivity, 3)
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = mAdapter
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a picker result for REQUEST_CODE_SELECT with data starts uploads.
        if (resultCode == ImagePicker.RESULT_CODE_ITEMS && data != null && requestCode == REQUEST_CODE_SELECT) {
            images = data.getSerializableExtra("extra_result_items") as? ArrayList<ImageItem>

            if (images == null || images!!.isEmpty()) return

            // Each returned image is uploaded, named by its last path segment, e.g.
            // "/sdcard/DCIM/a.jpg" gives "a.jpg".
            images!!.forEach { item ->
            val fileName = item.path.substringAfterLast("/")
            // Each image gets its own dialog and coroutine, so several uploads can run at once and
            // finish in any order.
            val progressDialog = requireActivity().indeterminateProgressDialog(message = resources.getString(R.string.image_uploading), title = null)
            lifecycleScope.launchWhenCreated {
                try {
                    val retrofit = Retrofit.Builder()
                        .client(OKHttpWrapper.getClientInstance())
                        .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                        .baseUrl(fetchCallUrl())
                        .build()
                    val reimburementService = retrofit.create(ReimburesementService::class.java)
                    // Asks the server for upload data for this file name: endpoint, access key id,
                    // signature, bucket, object key, object URL and date.
                    val imagePreDataBody = reimburementService.uploadPrefere(fileName)
                        .awaitFlashResponse(false, true, true)?: return@launchWhenCreated
                    // Upload data is used only when the response code is 1; otherwise the
                    // coroutine ends and finally closes the dialog.
                    val imagePreData = imagePreDataBody.takeIf { it.code == 1 }?.data ?: return@launchWhenCreated
                    val result = uploadImage(imagePreData, item)
                    progressDialog.dismiss()
                    // Any status other than 200, or a null result, counts as a failed upload and
                    // nothing is added.
                    if (result?.statusCode != 200){
                        toast(R.string.image_loading_fail)
                        return@launchWhenCreated
                    }
                    // The key and the preview item are appended together, so the two lists keep
                    // the same order. The grid shows the remote object URL as the item's path.
                    imageUrlList.add(imagePreData.object_key)
                    selImageList.add(ImageItem().apply {path = imagePreData.object_url})
                    mAdapter.images = selImageList
                }catch (flashError: FlashErrorResponse){
                    toast(R.string.image_loading_fail)
                }catch (e: IOException){
                    toast(R.string.network_is_unreachable)
                } finally {
                    progressDialog.dismiss()
                }
            }
            }
        }

        // After preview the remaining items are used to prune both lists.
        if (resultCode == ImagePicker.RESULT_CODE_BACK && data != null && requestCode == REQUEST_CODE_PREVIEW) {//预览图片选择页面返回
            images = data.getSerializableExtra("extra_image_items") as ArrayList<ImageItem>
            // Pairs each item with its key by index and keeps pairs whose path is still present.
            // For example, items [A,B,C] with keys [kA,kB,kC] and a returned list [A,C] leave keys
            // [kA,kC].
            val keptKeys = selImageList.zip(imageUrlList)
                .filter { (item, _) -> images!!.any { it.path == item.path } }
                .map { it.second }
            imageUrlList.clear()
            imageUrlList.addAll(keptKeys)
            selImageList.clear()
            // The selection is replaced with the returned list, in the order the preview screen
            // gives.
            selImageList.addAll(images!!)
            mAdapter.images = selImageList
        }
    }

    /**
     * 向图片上传服务器上传图片信息
     *
     * @param imageItem  图片信息
     */
    internal suspend fun uploadImage(imagePreData: ImagePreData, imageItem: ImageItem) = withContext(Dispatchers.Default) {
        // Runs on Dispatchers.Default; it returns OssUploader's result, whose statusCode is
        // checked by the caller.
        OssUploader.uploadFile(
            imagePreData.endpoint,
            imagePreData.access_key_id,
            imagePreData.signature,
            imagePreData.bucket_name,
            imagePreData.object_key,
            imageItem.path,
            imagePreData.date
        )

    }



    override fun onDestroy() {
        super.onDestroy()
        // mPopWindow is only assigned inside the coroutine started in onViewPrepared, so it may
        // not exist yet when the fragment is destroyed.
        if (::mPopWindow.isInitialized && mPopWindow.isShowing){
            mPopWindow.dismiss()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        // Waits until the fragment is resumed, reads the "reimburse_category" configuration on the
        // IO dispatcher, then runs setup on the main thread.
        lifecycleScope.launchWhenResumed {
            val result = withContext(Dispatchers.IO){
                ConfigurationReader.instance().getConfigItemListFromJson("reimburse_category")
            }
            // With a null result dataList stays empty, so the popup has no entries and categoryId
            // stays -1.
            result?.let { dataList.addAll(it) }
            initPopWindow()
            initListener()
            initImagePicker()
            initWidget()
        }
    }

     override fun toTakePhoto(requestCode: Int){
        val imagePicker = ImagePicker.getInstance()
        // Limits the picker to the free slots, e.g. with 9 allowed and 4 already selected it may
        // pick 5.
        imagePicker.selectLimit = maxImgCount - selImageList.size
        val intent = Intent(context, ImageGridActivity::class.java)
        intent.putExtra("TAKE", true)       //是否是直接打开相机
        startActivityForResult(intent, REQUEST_CODE_SELECT)
    }

}
