/*
 * Base fragment that lets a subclass get a photo from the image picker screen or from the system
 * gallery. choosePop shows a bottom popup whose buttons call takePhoto or chooseAlbum, and each of
 * those starts an activity for result. onActivityResult sends the picker result to takePhotoResult
 * when the code matches mRequestCode. It sends the gallery result to chosePhotoResult after
 * turning the Uri into a path. The popup is held only softly and is rebuilt if it has been
 * collected.
 */
package com.velmebex.express.driveout

import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.PopupWindow
import com.velmebex.express.print.PrintBaseFragment
import com.velmebex.express.courier.R
import com.velmebex.widget.input.DensityUtils
import com.lzy.imagepicker.bean.ImageItem
import com.lzy.imagepicker.ui.ImageGridActivity
import java.lang.ref.SoftReference

abstract class UpLoadFragment : PrintBaseFragment() {
    /**
     * Set by takePhoto and never cleared here; while it is null, no picker result is matched.
     */
    var mRequestCode: Int? = null
    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
    }

    abstract fun chosePhotoResult(photoPath: String?)

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data != null) {
            if (mRequestCode != null && requestCode == mRequestCode) {
                // Only the first item's path is used; an empty list throws, and a null item or
                // path skips the callback.
                val filePath = (data.getSerializableExtra("extra_result_items") as ArrayList<ImageItem?>).get(0)?.path
                filePath?.let { takePhotoResult(it, mRequestCode) }
            }
            // This check does not depend on the branch above, so both callbacks run if takePhoto
            // was given TO_CHOOSE_IMAGE.
            if (requestCode == TO_CHOOSE_IMAGE) {
                //从相册过来的
                chosePhotoResult(getRealFilePath(data.data))
            }
        }
    }

    abstract fun takePhotoResult(file: String, requestCode: Int? = TO_TAKE_PHOTO)


    //启动照相的activity
    open fun takePhoto(requestCode: Int = TO_TAKE_PHOTO) {
        mRequestCode = requestCode
        val intent2 = Intent(_mActivity, ImageGridActivity::class.java)
        intent2.putExtra("TAKE", true) //自定义标识
        startActivityForResult(intent2, mRequestCode!!)
    }

    private var softReferenceSelect: SoftReference<PopupWindow>? = null

    fun choosePop(rootView: View, autoTakePhoto: Boolean) {
        if (softReferenceSelect == null)
            initChoosePop(rootView, autoTakePhoto)
        else {
            // The popup was collected, so a new one is built and shown and the toggle below is
            // skipped.
            if (softReferenceSelect?.get() == null) {
                initChoosePop(rootView, autoTakePhoto)
                return
            }
            val popWindow = softReferenceSelect?.get()!!
            // Works as a toggle: a visible popup is hidden, and a hidden one is shown again.
            if (popWindow.isShowing) {
                popWindow.dismiss()
            } else {
                showPop(popWindow, rootView, autoTakePhoto, autoTakePhoto)
            }

        }
    }

    private fun initChoosePop(view: View, autoTakePhoto: Boolean) {
        val layout = LayoutInflater.from(activity).inflate(R.layout.pop_choose, null)
        val popWindow = PopupWindow(layout,
                resources.displayMetrics.widthPixels, DensityUtils.getDp(157))

        softReferenceSelect = SoftReference(popWindow)
        popWindow.isOutsideTouchable = true
        popWindow.isFocusable = true
        popWindow.setBackgroundDrawable(resources.getDrawable(R.drawable.transparent_bg))
        showPop(popWindow, view, autoTakePhoto, autoTakePhoto)
        layout.findViewById<Button>(R.id.btn_cancel).setOnClickListener { popWindow.dismiss() }
        layout.findViewById<Button>(R.id.btn_take_photo).setOnClickListener {
            takePhoto()
            popWindow.dismiss()
        }
        layout.findViewById<Button>(R.id.btn_choose_album).setOnClickListener {
            chooseAlbum()
            popWindow.dismiss()
        }
        // Clicked here again because the click inside showPop above ran before these listeners
        // were attached.
        if (autoTakePhoto) {
            layout.findViewById<Button>(R.id.btn_take_photo).performClick()
        }

    }

    private fun showPop(popWindow: PopupWindow, view: View, autoTakePhoto: Boolean, autoOpen: Boolean) {
        val attributes = _mActivity.window.attributes
        // Dims the activity to half opacity while the popup is shown; the dismiss listener
        // restores full opacity on the same attributes object.
        attributes.alpha = 0.5f
        //popupwindow弹出时候设置activity背景半透明度
        _mActivity.window.attributes = attributes
        popWindow.showAtLocation(view,
                Gravity.BOTTOM, 0, 0)
        popWindow.setOnDismissListener { //关闭时还原activity背景色为正常
            attributes.alpha = 1f
            _mActivity.window.attributes = attributes
        }
        // On a reused popup the listeners already exist, so this click starts the picker and
        // dismisses the popup at once.
        if (autoTakePhoto)
            popWindow.contentView.findViewById<Button>(R.id.btn_take_photo).performClick()
    }

    fun chooseAlbum() {

        val intent = Intent(Intent.ACTION_PICK, null)
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                "image/*")
        startActivityForResult(intent, TO_CHOOSE_IMAGE)
    }

    companion object {
        /**
         * These codes tell the two result paths apart in onActivityResult; TO_TAKE_PHOTO is also
         * the default for takePhoto.
         */
        const val TO_TAKE_PHOTO = 164
        const val TO_CHOOSE_IMAGE = 165
    }

}
