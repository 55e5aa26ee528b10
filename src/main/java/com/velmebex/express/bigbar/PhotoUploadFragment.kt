/*
 * Collects two sets of photos, a source set and a destination set, for one parcel code, then
 * queues them as a single background upload. The parcel code comes either from the fragment
 * arguments or from a scan. A scan goes through scanResult and toCheckCodeId, which fill mPkgInfo
 * and the parcel field. Photos arrive through onActivityResult, which updates the two lists and
 * their grid adapters. After each change, judgeSubmit decides whether the submit button is
 * enabled. submitTasks then builds the UploadTask, enqueues it and clears everything through
 * resetUi.
 */
package com.velmebex.express.bigbar

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.bigbar.adapter.PickAdapter
import com.velmebex.express.courier.R
import com.velmebex.express.input.data.InputData
import com.velmebex.express.parcel.ParcelService
import com.velmebex.express.permission.PermissionFragment
import com.velmebex.express.permission.toTakePhotoWithPermissionCheck
import com.velmebex.express.reimbursement.imagepicker.GlideImageLoader
import com.velmebex.express.task.data.PkgInfo
import com.velmebex.express.workers.ImageType
import com.velmebex.express.workers.UploadTask
import com.velmebex.widget.dialog.LoadingDialog
import com.velmebex.widget.tabview.TabView
import com.velmebex.widget.titlebar.TitleBar
import com.lzy.imagepicker.ImagePicker
import com.lzy.imagepicker.bean.ImageItem
import com.wildma.idcardcamera.camera.LitterCodeCameraActivity
import java.io.IOException
import retrofit2.Retrofit

open class PhotoUploadFragment : PermissionFragment() {
    /**
     * True while a parcel-code check is in flight; scanResult ignores every scan during that time.
     */
    protected var isShowing = false
    /**
     * Handed to the source grid adapter and to the display activity, and always changed in place
     * (add, clear, addAll) rather than reassigned.
     */
    var mSrcSelectedPhotos = ArrayList<ImageItem>()
    val mDstSelectedPhotos = ArrayList<ImageItem>()
    /**
     * Filled by a successful server check or by the "barcodeId" argument; it must be non-null
     * before submit can be enabled.
     */
    private var mPkgInfo: PkgInfo? = null

    /**
     * Runs after a task is queued so the screen is ready for the next parcel. Re-setting both
     * adapters redraws the emptied grids, and the safe casts skip a grid whose adapter is not a
     * PickAdapter.
     */
    private fun resetUi() {
        mSrcSelectedPhotos.clear()
        mDstSelectedPhotos.clear()
        mPkgInfo = null
        requireView().findViewById<TabView>(R.id.parcelId).tvMiddle.text = ""
        requireView().findViewById<TextView>(R.id.submit).isEnabled = false

        val srcAdapter =
            requireView().findViewById<RecyclerView>(R.id.srcRecyclerView).adapter as? PickAdapter
        srcAdapter?.setImages(mSrcSelectedPhotos)

        val dstAdapter =
            requireView().findViewById<RecyclerView>(R.id.dstRecyclerView).adapter as? PickAdapter
        dstAdapter?.setImages(mDstSelectedPhotos)
    }

    /**
     * Source photos are flagged true and destination photos false, in list order; for example, two
     * source and one destination photo give three ImageType entries: true, true, false.
     */
    private fun submitTasks() {
        val images = ArrayList<ImageType>()
        for (img in mSrcSelectedPhotos) {
            images.add(ImageType(img.path, true))
        }

        for (img in mDstSelectedPhotos) {
            images.add(ImageType(img.path, false))
        }

        // The parcel text shown on screen is used both as the unique work name and as the task's
        // code. mPkgInfo is non-null here because the submit button is only enabled when
        // judgeSubmit saw a package; a null dst_name becomes an empty string.
        val task = UploadTask.Builder().setImages(*images.toTypedArray())
            .setWorkUniqueName(requireView().findViewById<TabView>(R.id.parcelId).tvMiddle.text.toString())
            .setTaskInfo(
                requireView().findViewById<TabView>(R.id.parcelId).tvMiddle.text.toString(),
                mPkgInfo!!.dst_name ?: ""
            )
            .build()
        task.enqueue(_mActivity.applicationContext)
        resetUi()
    }

    /**
     * Configures the shared ImagePicker singleton. The selectLimit of 1 is only a default, because
     * each camera tap overwrites it with the remaining room in that grid.
     */
    private fun initImagePicker() {
        val imagePicker = ImagePicker.getInstance()
        imagePicker.imageLoader = GlideImageLoader()
        imagePicker.isShowCamera = true
        imagePicker.isCrop = false
        imagePicker.selectLimit = 1
        imagePicker.outPutX = 1330
        imagePicker.outPutY = 1000
    }

    private fun initListener() {
        requireView().findViewById<TitleBar>(R.id.titleBar).back.setOnClickListener { _mActivity.finish() }
        // Tapping the parcel field simply forwards to the title bar's right button.
        requireView().findViewById<TabView>(R.id.parcelId).setOnClickListener {
            requireView().findViewById<TitleBar>(R.id.titleBar).tvRight.performClick()
        }

        (requireView().findViewById<RecyclerView>(R.id.srcRecyclerView).adapter as PickAdapter).setOnItemClickListener(
            object : PickAdapter.OnItemClickListener {
                override fun onItemClick(view: View, position: Int) {
                    if (position == -1) {//点击相机
                        // The limit is three minus the current count, so with one source photo
                        // already chosen it becomes 2.
                        ImagePicker.getInstance().selectLimit = 3 - mSrcSelectedPhotos.size
                        toTakePhotoWithPermissionCheck(1)
                    } else {
                        // Any real item opens the viewer with the whole list and the tapped index;
                        // its result comes back under REQUEST_CODE_DISPLAY and replaces the source
                        // list.
                        startActivityForResult(
                            Intent(_mActivity, ImageDisplayActivity::class.java).apply {
                                putExtra("extra_image_items", mSrcSelectedPhotos)
                                putExtra("selected_image_position", position)
                                putExtra("extra_from_items", true)
                            },
                            REQUEST_CODE_DISPLAY
                        )
                    }
                }
            })

        (requireView().findViewById<RecyclerView>(R.id.dstRecyclerView).adapter as PickAdapter).setOnItemClickListener(
            object : PickAdapter.OnItemClickListener {
                override fun onItemClick(view: View, position: Int) {
                    if (position == -1) {//点击相机
                        // The destination grid mirrors the source one: request code 6 for the
                        // camera and 7 for the viewer, which onActivityResult matches to the
                        // destination list.
                        ImagePicker.getInstance().selectLimit = 3 - mDstSelectedPhotos.size
                        toTakePhotoWithPermissionCheck(6)
                    } else {
                        startActivityForResult(
                            Intent(_mActivity, ImageDisplayActivity::class.java).apply {
                                putExtra("extra_image_items", mDstSelectedPhotos)
                                putExtra("selected_image_position", position)
                                putExtra("extra_from_items", true)
                            },
                            7
                        )
                    }
                }
            })

        requireView().findViewById<TextView>(R.id.submit).setOnClickListener {
            submitTasks()
        }
    }

    companion object {
        /**
         * Request code for the source-photo viewer; the destination viewer uses 7 directly.
         */
        const val REQUEST_CODE_DISPLAY = 102
    }

    /**
     * Must run before initListener, because initListener casts each grid's adapter to PickAdapter
     * without a null check.
     */
    private fun initView() {
        requireView().findViewById<TextView>(R.id.uploadPhoto).setText(
            SpannableStringBuilder("*" + getString(R.string.uploadPhoto)).apply {
                setSpan(
                    ForegroundColorSpan(Color.parseColor("#fe0000")),
                    0,
                    1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            })

        // Four columns per row; the adapter shares the list object, so later setImages calls with
        // the same list refresh what is shown.
        requireView().findViewById<RecyclerView>(R.id.srcRecyclerView).layoutManager =
            GridLayoutManager(context, 4, RecyclerView.VERTICAL, false)
        (requireView().findViewById<RecyclerView>(R.id.srcRecyclerView)).adapter =
            PickAdapter().apply {
                setImages(mSrcSelectedPhotos)
                setUnSelectImgRes(R.drawable.src_add)
            }
        requireView().findViewById<RecyclerView>(R.id.srcRecyclerView)
            .addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(
                    outRect: Rect,
                    itemPosition: Int,
                    parent: RecyclerView
                ) {
                    super.getItemOffsets(outRect, itemPosition, parent)
                    // Every item gets the same right margin, taken from a dimension resource
                    // defined under another module's R class.
                    outRect.right =
                        resources.getDimension(com.velmebex.express.update.R.dimen.dimen10).toInt()
                }
            })

        requireView().findViewById<RecyclerView>(R.id.dstRecyclerView).layoutManager =
            GridLayoutManager(context, 4, RecyclerView.VERTICAL, false)
        (requireView().findViewById<RecyclerView>(R.id.dstRecyclerView)).adapter =
            PickAdapter().apply {
                setImages(mDstSelectedPhotos)
                setUnSelectImgRes(R.drawable.dst_add)
            }
        requireView().findViewById<RecyclerView>(R.id.dstRecyclerView)
            .addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(
                    outRect: Rect,
                    itemPosition: Int,
                    parent: RecyclerView
                ) {
                    super.getItemOffsets(outRect, itemPosition, parent)
                    outRect.right =
                        resources.getDimension(com.velmebex.express.update.R.dimen.dimen10).toInt()
                }
            })
    }

    override fun getLayoutRes() = R.layout.fragment_photo_upload

    /**
     * The button is enabled only with at least one source photo, at least one destination photo
     * and a checked package.
     */
    private fun judgeSubmit() {
        requireView().findViewById<TextView>(R.id.submit).isEnabled =
            mSrcSelectedPhotos.isNotEmpty() && mDstSelectedPhotos.isNotEmpty() && mPkgInfo != null
    }

    /**
     * Shows a non-cancelable dialog and sets isShowing so further scans are dropped. It then
     * builds a Retrofit service for this one call and asks whether the code has a pickup.
     */
    protected fun toCheckCodeId(barCd: String) {
        val loadingDialog = LoadingDialog(_mActivity)
        loadingDialog.setCancelable(false)
        loadingDialog.show()
        isShowing = true
        lifecycleScope.launchWhenCreated {
            try {
                val data = Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(ParcelService::class.java)
                    .checkIdHavePick(barCd)
                    .awaitFlashResponse(false, false, true)
                // A null result leaves the previous code and package untouched.
                if (data != null) {
                    requireView().findViewById<TabView>(R.id.parcelId).tvMiddle.text = barCd
                    mPkgInfo = data.data
                }
            } catch (ne: IOException) {
                Toast.makeText(
                    requireActivity(),
                    R.string.network_is_unreachable,
                    Toast.LENGTH_SHORT
                ).show()
            } finally {
                // The finally block runs on success, null and failure alike, so the dialog always
                // closes, the submit state is re-checked and scans are accepted again.
                loadingDialog.dismiss()
                judgeSubmit()
                isShowing = false
            }
        }
    }

    /**
     * Routes results by request code. Code 1 means a source camera shot and 6 a destination one;
     * REQUEST_CODE_DISPLAY and 7 mean the viewer returned an edited source or destination list.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result without data, such as a cancelled camera, changes nothing.
        if (data == null) {
            return
        }
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            val imgUrl = data.getStringExtra("image_path")
            // A missing or empty path adds nothing.
            if (imgUrl == null || imgUrl.isEmpty()) return
            mSrcSelectedPhotos.add(ImageItem().apply { path = imgUrl })
            (requireView().findViewById<RecyclerView>(R.id.srcRecyclerView).adapter as PickAdapter).setImages(
                mSrcSelectedPhotos
            )
            judgeSubmit()
            return
        }
        // The viewer's list replaces the current one entirely, so photos removed there disappear
        // here.
        if (resultCode == ImagePicker.RESULT_CODE_BACK && requestCode == REQUEST_CODE_DISPLAY) {
            val images: ArrayList<ImageItem> =
                data.getSerializableExtra("extra_image_items") as? ArrayList<ImageItem>
                    ?: return
            mSrcSelectedPhotos.clear()
            mSrcSelectedPhotos.addAll(images)
            (requireView().findViewById<RecyclerView>(R.id.srcRecyclerView).adapter as PickAdapter).setImages(
                mSrcSelectedPhotos
            )
            judgeSubmit()
            return
        }

        if (requestCode == 6 && resultCode == Activity.RESULT_OK) {
            val imgUrl = data.getStringExtra("image_path")
            if (imgUrl == null || imgUrl.isEmpty()) return
            mDstSelectedPhotos.add(ImageItem().apply { path = imgUrl })
            (requireView().findViewById<RecyclerView>(R.id.dstRecyclerView).adapter as? PickAdapter)?.setImages(
                mDstSelectedPhotos
            )
            judgeSubmit()
            return
        }

        if (resultCode == ImagePicker.RESULT_CODE_BACK && requestCode == 7) {
            val imageLists = data.getSerializableExtra("extra_image_items") as? ArrayList<ImageItem>
            if (imageLists != null) {
                mDstSelectedPhotos.clear()
                mDstSelectedPhotos.addAll(imageLists)
                (requireView().findViewById<RecyclerView>(R.id.dstRecyclerView).adapter as? PickAdapter)?.setImages(
                    mDstSelectedPhotos
                )
                judgeSubmit()
            }
        }
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)
        // Prefilling the code and package from arguments lets a caller skip the scan; a value of
        // any other type is ignored.
        arguments?.getSerializable("barcodeId")?.let {
            if (it is PkgInfo) {
                requireView().findViewById<TabView>(R.id.parcelId).tvMiddle.text = it.pkg_code
                mPkgInfo = it
            }
        }

        // Order matters: initView creates the adapters that initListener then casts and wires.
        initImagePicker()
        initView()
        initListener()
    }

    override fun scanResult(orderId: String, isFromScanner: Boolean, inputData: InputData?) {
        // Locking on the fragment together with isShowing means at most one check starts while a
        // dialog is up.
        synchronized(this) {
            if (!isShowing) {
                val tips = orderId + resources.getString(R.string.hint_aready_scan)
                val pkgCodeLength =
                    requireView().findViewById<TabView>(R.id.parcelId).tvMiddle.text.length
                // Scanning the code already shown only shows a toast, so no repeat request is
                // sent.
                if (requireView().findViewById<TabView>(R.id.parcelId).tvMiddle.text.toString() == orderId) {//本地校验
                    Toast.makeText(requireActivity(), tips, Toast.LENGTH_SHORT).show()
                    return
                }
                // Any other code starts a server check, which replaces the current package if it
                // succeeds.
                toCheckCodeId(orderId)
            }
        }
    }

    override fun toTakePhoto(requestCode: Int) {
        // A request code of -1 does nothing.
        if (requestCode == -1) return
        val intent = Intent(_mActivity, LitterCodeCameraActivity::class.java)
        // Request code 1 gets the source hint and take_type 2; every other code gets the
        // destination hint and take_type 1.
        if (requestCode == 1) {
            intent.putExtra("take_type", 2)
            intent.putExtra("takePhotoHint", getString(R.string.srcTakePhotoHint))
        } else {
            intent.putExtra("take_type", 1)
            intent.putExtra("takePhotoHint", getString(R.string.dstTakePhotoHint))
        }

        // The request code is passed through unchanged, so the photo path lands in
        // onActivityResult's matching branch, 1 or 6.
        startActivityForResult(intent, requestCode)
    }
}
