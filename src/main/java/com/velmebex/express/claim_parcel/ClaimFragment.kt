/*
 * Collects the details of a parcel claim on one screen and submits them in two phases. Inputs
 * reach the fragment's fields from several places: the weight dialog, the date picker, the type
 * and direction dialogs in sibling listener classes, photo results, and fragment results for the
 * store and the products. Each of these paths calls judgeEnable, which turns the confirm button on
 * only when the required values are present. Confirm runs uploadPhotos, which gets upload
 * credentials per photo through ClaimService, stores each file with OssUploader and records its
 * object key. It then calls addHeadLess to build the HeadListBody and post it, and success
 * finishes the hosting activity.
 */
package com.velmebex.express.claim_parcel

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bigkoo.pickerview.OptionsPickerView
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.bigbar.ImageDisplayActivity
import com.velmebex.express.bigbar.adapter.DstPickAdapter
import com.velmebex.express.bigbar.keeper.pack.SearchNoHistoryDotFragment
import com.velmebex.express.claimparcel.ClaimService
import com.velmebex.express.claimparcel.HeadListBody
import com.velmebex.express.claimparcel.Product
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.courier.R
import com.velmebex.express.driveout.UpLoadFragment
import com.velmebex.express.pack.data.SearchStoreReturn
import com.velmebex.express.parcel.data.QuickKey
import com.velmebex.express.pickup.data.DayData
import com.velmebex.express.reimbursement.ImagePreData
import com.velmebex.express.task.data.WeightData
import com.velmebex.express.update.R as UpdateR
import com.velmebex.express.util.DateTimeUtils
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.express.weight.WeightInputDialog
import com.velmebex.express.upload.OssUploader
import com.lzy.imagepicker.ImagePicker
import com.velmebex.express.reimbursement.imagepicker.GlideImageLoader
import com.lzy.imagepicker.bean.ImageItem
import java.io.IOException
import kotlinx.android.synthetic.main.fragment_claim.*
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.textColor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ClaimFragment : UpLoadFragment(), ProductAdapter.ProductActionListener {

    /**
     * Weight and dimensions for the claim, set by the weight dialog or a request 1004 fragment
     * result. judgeEnable requires it, and addHeadLess unwraps it with !!.
     */
    var mWeightData: WeightData? = null

    /**
     * Day string sent as parcel_discover_date. initData sets it to the base day, so it is non-null
     * once the view is prepared.
     */
    private var mDate: String? = null

    /**
     * Built once in initData and shown from tab_date. Dismissing it re-runs judgeEnable.
     */
    lateinit var pvOptions: OptionsPickerView<Any>
    /**
     * Required type chosen in the TypeClickListener dialog. It is public so TypeItemClickListener
     * in this package can set it.
     */
    var typeItem: ConfigItem? = null

    /**
     * Optional flow direction with id 1 or 2, set by DirectionItemClickListener. Its id becomes
     * direction_category, which is null if no direction was ever chosen.
     */
    var mDirectionData: ConfigItem? = null

    private var categoryItem: ConfigItem? = null
    /**
     * Optional store from the store search result. Its id is sent both as direction_store_id and
     * as src_store_id, and the clear icon resets it to null.
     */
    private var mStoreData: SearchStoreReturn? = null
    private var product: Product? = null
    /**
     * Read from the arguments in initData under the keys in the companion object. It stays null if
     * the argument is absent.
     */
    private var packNubmer: String? = null
    private var packArea: String? = null
    /**
     * Photos in display order. An entry whose objectKey is set is skipped by the next upload pass,
     * and the picker limit in initData caps the list at three.
     */
    var mPhotos = ArrayList<QuickKey>()
    /**
     * Ninety DayData entries for the date picker, with index 0 being the base day.
     */
    private val dayOptions = ArrayList<Any>()
    /**
     * Request codes passed to startForResult for new and edited products; onFragmentResult tells
     * the two results apart by them.
     */
    private val addProductREQUEST_CODE = 10001
    private val editProductREQUEST_CODE = 10002
    /**
     * Sent as product_infos. At least one product is needed before confirm is enabled.
     */
    private val products = ArrayList<Product>()

    /**
     * Index of the product being edited. editOpration sets it, and it is read when the edit result
     * returns; it is -1 before any edit.
     */
    private var editPosition = -1

    override fun getLayoutRes(): Int {
        return R.layout.fragment_claim
    }

    /**
     * Returns without submitting when there are no photos. Otherwise it uploads, one at a time,
     * each photo that lacks an objectKey, and only after the loop calls addHeadLess. A failed
     * photo shows a toast and the loop moves on to the next one; the missing key then stops the
     * submit.
     */
    private fun uploadPhotos() {
        if (mPhotos.isEmpty()) {
            return
        }

        val uploadText = resources.getString(R.string.image_uploading)
        // The finally block dismisses this dialog after each photo, and addHeadLess shows it again
        // before sending the claim request.
        val uploadLoading = requireActivity().indeterminateProgressDialog(uploadText, null, null)

        // The block runs in the fragment's lifecycleScope once it is at least in the created
        // state.
        lifecycleScope.launchWhenCreated {
            mPhotos.forEach {
                // 已经上传过阿里云的图片不再重复上传
                if (it.objectKey == null) {
                    val path = it.path
                    // uploadPrefer receives only the file name after the last slash; for example,
                    // /sdcard/DCIM/a.jpg gives a.jpg.
                    val portraitName = path.substringAfterLast("/")
                    try {
                        val prefer = Retrofit.Builder()
                            .client(OKHttpWrapper.getClientInstance())
                            .addConverterFactory(GsonConverterFactory.create())
                            .baseUrl(fetchCallUrl())
                            .build()
                            .create(ClaimService::class.java)
                            .uploadPrefer(portraitName)
                            .awaitFlashResponse(false, true, true)
                        // A null response or null data skips this photo without a toast and leaves
                        // its objectKey null.
                        prefer?.data?.let { data ->
                            uploadImage(data, it, uploadLoading)
                        }
                    } catch (e: FlashErrorResponse) {
                        Toast.makeText(requireActivity(), R.string.image_loading_fail, Toast.LENGTH_SHORT).show()
                    } catch (e: IOException) {
                        Toast.makeText(requireActivity(), R.string.image_loading_fail, Toast.LENGTH_SHORT).show()
                    } finally {
                        uploadLoading.dismiss()
                    }
                }
            }

            addHeadLess(uploadLoading)
        }
    }

    private fun initData() {
        // Both arguments are optional. Without packArea, the area tab keeps whatever text the
        // layout gives it.
        arguments?.let {
            val string = it.getString("packNubm")
            if (string != null) {
                packNubmer = string
            }
        }

        arguments?.let {
            val string = it.getString("packArea")
            if (string != null) {
                packArea = string
                tab_discovery_area.tvMiddle.text = string
            }
        }

        val thisBaseTimeMills = DateTimeUtils.getBaseTime()
        val pickerViewText = DayData(thisBaseTimeMills, DateTimeUtils.getMonthDayString(thisBaseTimeMills)).pickerViewText

        // Drops the last two characters of the picker text for display; a 7-character text, for
        // example, shows its first 5.
        tab_date.tvMiddle.text = pickerViewText.substring(0, pickerViewText.length - 2)

        mDate = DateTimeUtils.getDay(thisBaseTimeMills)
        // Entry i steps back by i * 24 * 60 * 60 from the base value and is labelled with
        // getMonthDayString of that value. The list therefore runs backward from index 0, which
        // setSelectOptions(0, 0, 0) preselects.
        for (i in 0..89) {
            dayOptions.add(DayData((thisBaseTimeMills - (i * 24 * 60 * 60)), DateTimeUtils.getMonthDayString(thisBaseTimeMills - (i * 24 * 60 * 60))))
        }

        pvOptions = OptionsPickerView.Builder(requireContext(),
                object : OptionsPickerView.OnOptionsSelectListener {
                    override fun onOptionsSelect(options1: Int, options2: Int, options3: Int, v: View?) {
                        // Only one list is given to setPicker, so options1 indexes dayOptions
                        // directly.
                        val optionItem = dayOptions[options1] as DayData

                        tab_date.tvMiddle.text = optionItem.pickerViewText.substring(0, optionItem.pickerViewText.length - 2)

                        mDate = DateTimeUtils.getDay(optionItem.baseTimeMills)
                    }
                })
                .setSubmitText(resources.getString(UpdateR.string.confirm))//确定按钮文字
                .setCancelText(resources.getString(UpdateR.string.cancel))//取消按钮文字
                .setTitleText(resources.getString(R.string.changeTimeTitle))//标题
                .setSubCalSize(14)//确定和取消文字大小
                .setTitleSize(16)//标题文字大小
                .setTitleColor(Color.BLACK)//标题文字颜色
                .setSubmitColor(Color.BLUE)//确定按钮文字颜色
                .setCancelColor(Color.BLUE)//取消按钮文字颜色
                .setContentTextSize(16)//滚轮文字大小
                .setLinkage(true)//设置是否联动
                .isCenterLabel(false) //是否只显示中间选中项的label文字，false则每项item全部都带有label。
                .setCyclic(false, false, false)//循环与否
                .setSelectOptions(0, 0, 0)  //设置默认选中项
                .setOutSideCancelable(false)//点击外部是否dismiss
                .isDialog(true)//是否显示为对话框样式
                .build<Any>()
                .also {
                    it.setPicker(dayOptions)
                }

        // Dismissing the picker re-checks the confirm button, because mDate may have changed.
        pvOptions.setOnDismissListener{
            judgeEnable()
        }

        _phone_recy.layoutManager = GridLayoutManager(context, 4, GridLayoutManager.VERTICAL, false)
        val imageGridAdapter = DstPickAdapter()
        imageGridAdapter.setImages(mPhotos)
        _phone_recy.adapter = imageGridAdapter

        _phone_recy.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, itemPosition: Int, parent: RecyclerView) {
                super.getItemOffsets(outRect, itemPosition, parent)
                // Every cell in the four-column grid gets the same right offset, including the
                // last cell in a row.
                outRect.right = resources.getDimension(UpdateR.dimen.dimen10).toInt()
            }
        })

        (_phone_recy.adapter as DstPickAdapter).setOnItemClickListener(object : DstPickAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                // Position -1 opens the chooser, limited to the slots left out of three; with one
                // photo, up to two more can be picked. Any other position opens
                // ImageDisplayActivity with request code 7, which onActivityResult handles.
                if (position == -1) {
                    val imagePicker = ImagePicker.getInstance()
                    imagePicker.setSelectLimit(3 - mPhotos.size)
                    imagePicker.imageLoader = GlideImageLoader()
                    choosePop(_root, false)
                } else {
                    val intent = Intent(_mActivity, ImageDisplayActivity::class.java)
                    // onActivityResult reads the returned list back under this same key.
                    intent.putExtra("extra_image_items", mPhotos)
                    intent.putExtra("selected_image_position", position)
                    intent.putExtra("extra_from_items", true)
                    startActivityForResult(intent, 7)
                }
            }
        })
    }

    /**
     * Direction, store, the fruit radio and the proof field are not checked, so confirm can be
     * enabled while they are empty. A remark made only of spaces passes, because TextUtils.isEmpty
     * checks only the length.
     */
    fun judgeEnable() {
        val judge = mWeightData != null && mDate != null && typeItem != null && !mPhotos.isEmpty() && !TextUtils.isEmpty(
            inputRemark.text.toString()) && products.size != 0
        _confirm.isEnabled = judge
    }

    /**
     * Builds and sends the claim. It returns without sending if a photo has no objectKey. packNubmer,
     * packArea, the date, the type, and the weight with length, width and height must all be
     * non-null, or the !! throws.
     */
    suspend fun addHeadLess(uploadLoading: ProgressDialog) {
        var imagesList = mutableListOf<String>()
        for (image in mPhotos) {
            val objectKey = image.objectKey
            if (objectKey == null) {
                Toast.makeText(requireActivity(), R.string.image_loading_fail, Toast.LENGTH_SHORT).show()
                return
            }
            imagesList.add(objectKey)
        }
        val data = mWeightData

        // direction_category is null when no direction was chosen. fruit_flag is true whenever _no
        // is not the checked button, which includes the case where none is checked and
        // checkedRadioButtonId is -1. other_size_flag and check_flag are fixed values.
        val addClaimData = HeadListBody(
            packNubmer!!, data!!.weight, data.length!!, data.width!!, data.height!!,
            direction_category = mDirectionData?.id?.toInt(),
            direction_store_id = mStoreData?.id,
            parcel_discover_date = mDate!!,
            parcel_headless_category = typeItem!!.id.toInt(),
            parcel_describe = inputRemark.text.toString(),
            parcel_image_url = imagesList,
            product_infos = products,
            fruit_flag = group_fruit_check.checkedRadioButtonId != _no.id,
            proof_id = edit_car_barcode.text.toString(),
            src_store_id = mStoreData?.id,
            other_size_flag=false,
            find_area_category = packArea!!,
            check_flag = true
        )

        // The dialog was dismissed during the photo loop, so it is shown again for the claim
        // request.
        uploadLoading.show()

        val addClaim = Retrofit.Builder()
            .client(OKHttpWrapper.getClientInstance())
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(fetchCallUrl())
            .build()
            .create(ClaimService::class.java)
            .addClaim(addClaimData)
            .awaitFlashResponse()
        uploadLoading.dismiss()
        if (addClaim != null) {
            // Only code 1 counts as success: it shows a toast and finishes the hosting activity.
            // Any other code leaves the screen open, with no message from this method.
            if (addClaim.code == 1) {
                Toast.makeText(requireActivity(), getString(R.string.submitSuccess), Toast.LENGTH_SHORT).show()
                _mActivity.finish()
            }
        }
    }

    /**
     * Adds the chosen file as a new QuickKey that carries only its path; a null path is stored as
     * an empty string.
     */
    override fun chosePhotoResult(chosePath: String?) {
        val key = QuickKey().apply {
            this.path = (chosePath ?: "")
        }
        mPhotos.add(key)
        _phone_recy.adapter.let {
            (it as DstPickAdapter).setImages(mPhotos)
        }
        judgeEnable()
    }

    /**
     * Called back by ProductAdapter, so the position must be valid in products or removeAt throws.
     * Removing the last product disables confirm.
     */
    override fun deleteOpration(position: Int) {
        products.removeAt(position)
        val adapter = rv_product.adapter as? ProductAdapter
        adapter?.updateData(products)
        judgeEnable()
    }

    /**
     * Passes the product under addressData, the same key the result is read from. editPosition is
     * recorded here for onFragmentResult, which arrives later.
     */
    override fun editOpration(position: Int) {
        val addROducFragment = AddProductFragment()
        val data = Bundle()
        data.putSerializable("addressData", products[position])
        addROducFragment.arguments = data
        startForResult(addROducFragment, editProductREQUEST_CODE)
        editPosition = position
    }

    /**
     * Only the viewer's result (request 7 with ImagePicker.RESULT_CODE_BACK) replaces mPhotos, so
     * removals made in the viewer show up here. The rebuilt QuickKeys copy the file details but
     * not objectKey, and judgeEnable runs after any result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == ImagePicker.RESULT_CODE_BACK && requestCode == 7) {
            // If the extra is missing or has another type, the method returns before judgeEnable.
            val imagelist = (data?.getSerializableExtra("extra_image_items") as? ArrayList<ImageItem>) ?: return
            val quickList = arrayListOf<QuickKey>()
            mPhotos.clear()
            imagelist.forEach {
                quickList.add(QuickKey().apply {
                    name = it.name
                    path = it.path
                    size = it.size
                    width = it.width
                    height = it.height
                    mimeType = it.mimeType
                    addTime = it.addTime
                })
            }
            mPhotos.addAll(quickList)
            _phone_recy.adapter.let {
                (it as DstPickAdapter).setImages(mPhotos)
            }
        }

        judgeEnable()
    }

    /**
     * Results 1004 and both product codes need RESULT_OK. Result 100 accepts any result code, as
     * long as addressData holds a SearchStoreReturn.
     */
    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == 1004) {
            data ?: return
            data?.let {
                val serializable = it.getSerializable("weightData") as? WeightData
                if (serializable != null) {
                    mWeightData = serializable

                    tab_weight.tvMiddle.text = ParcelTextFormatter.getWeightSizeText(mWeightData)

                    tab_weight.tvMiddle.textColor = resources.getColor(UpdateR.color.color_3130)
                    judgeEnable()
                }
            }
        }

        if (requestCode == 100) {
            data ?: return
            data.let {
                val addressData = it.getSerializable("addressData") as? SearchStoreReturn
                if (addressData != null) {
                    mStoreData = addressData

                    // A null store name leaves the text empty, so the clear icon is not shown.
                    tab_store_from.tvMiddle.text = addressData.name ?: ""
                    if (!TextUtils.isEmpty(tab_store_from.tvMiddle.text)) {
                        tab_store_from.ivRight.setImageResource(UpdateR.drawable.delete)
                        tab_store_from.ivRight.visibility = View.VISIBLE
                        // Clearing resets the hint text and mStoreData without calling
                        // judgeEnable, because the store is not part of that check.
                        tab_store_from.ivRight.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                tab_store_from.ivRight.visibility = View.GONE
                                tab_store_from.tvMiddle.text = getString(R.string.wight_hint)
                                mStoreData = null
                            }
                        })
                    }
                }
            }
        }

        if (resultCode == Activity.RESULT_OK && requestCode == addProductREQUEST_CODE) {
            val productBean = data?.getSerializable("addressData") as? Product
            if (productBean != null) {
                // product keeps only the last product added, while products gets a new entry each
                // time.
                product = productBean
                products.add(productBean)
                val adapter = rv_product.adapter as? ProductAdapter
                adapter?.updateData(products)
                judgeEnable()
            }
        }

        if (resultCode == Activity.RESULT_OK && requestCode == editProductREQUEST_CODE) {
            val productBean = data?.getSerializable("addressData") as? Product
            if (productBean != null) {
                // Only the name, brand and count are copied into the existing entry, so its other
                // fields stay as they were. editPosition must still point at the edited product.
                products[editPosition].product_name = productBean.product_name
                products[editPosition].product_brand = productBean.product_brand
                products[editPosition].product_num = productBean.product_num
                val adapter = rv_product.adapter as? ProductAdapter
                adapter?.updateData(products)
            }
        }
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        // initData builds pvOptions and the photo grid before the click handlers below are
        // attached.
        initData()

        // The fragment itself receives the delete and edit callbacks through
        // ProductActionListener.
        val savedProductAdapter = ProductAdapter().apply {
            setDeleteOnclickListener(this@ClaimFragment)
        }
        rv_product.adapter = savedProductAdapter
        rv_product.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        titleBar.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                _mActivity.finish()
            }

        })

        tab_weight.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The dialog opens prefilled with the current values and checks input against
                // ClaimWeightLimits.
                WeightInputDialog(_mActivity, object : WeightInputDialog.DismissListener {
                    // This only defers to the interface default, so mWeightData is set only in
                    // onDisMiss.
                    override fun OnDismissBean(weightData: WeightData) {
                        super.OnDismissBean(weightData)
                    }

                    override fun onDisMiss(weight: Int, height: Int?, width: Int?, length: Int?) {
                        // The dialog reports height before width and length; they are reordered
                        // here into WeightData's length, width, height order.
                        mWeightData = WeightData(weight, length, width, height)

                        tab_weight.tvMiddle.text = ParcelTextFormatter.getWeightSizeText(mWeightData)

                        tab_weight.tvMiddle.textColor = resources.getColor(UpdateR.color.color_3130)
                        judgeEnable()
                    }
                }, weight = mWeightData?.weight, length = mWeightData?.length, widthValue = mWeightData?.width, heightValue = mWeightData?.height, sizeInputChecker = ClaimWeightLimits())
            }
        })

        tab_store_from.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Request code 100 matches the store branch of onFragmentResult.
                startForResult(SearchNoHistoryDotFragment(), 100)
            }
        })

        tab_date.setOnClickListener {
            pvOptions.show()
        }

        // The direction and type dialogs live in separate classes that write back into this
        // fragment's public fields.
        tab_direction.setOnClickListener(DirectionClickListener(this@ClaimFragment))

        tab_type.setOnClickListener(TypeClickListener(this@ClaimFragment))

        _confirm.setOnClickListener {
            //图片上传并且提交
            uploadPhotos()
        }

        // The remark is required, so every edit re-runs the check.
        inputRemark.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                judgeEnable()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        btn_add.setOnClickListener {
            // Started without arguments, so the product form is empty; its result returns under
            // addProductREQUEST_CODE.
            val addROducFragment = AddProductFragment()
            startForResult(addROducFragment, addProductREQUEST_CODE)
        }

    }

    /**
     * requestCode is ignored. The path is non-null here, so it is stored as given.
     */
    override fun takePhotoResult(chosePath: String, requestCode: Int?) {
        val key = QuickKey().apply {
            this.path = chosePath
        }
        mPhotos.add(key)
        val adapter = _phone_recy.adapter
        (adapter as DstPickAdapter).setImages(mPhotos)
        judgeEnable()
    }

    /**
     * Stores the local file at key.path using the credentials from uploadPrefer. Only a status of
     * 200 records data.object_key on the QuickKey; a null result or any other status shows a toast
     * and leaves objectKey unset, which later stops addHeadLess. The dialog is dismissed in both
     * cases.
     */
    suspend fun uploadImage(
        data: ImagePreData,
        key: QuickKey,
        uploadLoading: ProgressDialog
    ) {
        val putObjectRequest = OssUploader.uploadFile(
            data.endpoint,
            data.access_key_id,
            data.signature,
            data.bucket_name,
            data.object_key,
            key.path,
            data.date,
            false,
            false,
            false
        )

        uploadLoading.dismiss()
        // 上传失败
        if (putObjectRequest == null || putObjectRequest.statusCode != 200) {
            Toast.makeText(requireActivity(), R.string.image_loading_fail, Toast.LENGTH_SHORT).show()
        } else {
            key.objectKey = data.object_key
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * These are the same keys that initData reads from the arguments.
         */
        const val PACK_NUMBER_KEY = "packNubm"
        const val PACK_AREA_KEY = "packArea"
    }
}
