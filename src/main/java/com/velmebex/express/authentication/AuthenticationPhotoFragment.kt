/*
 * Lets the user take an authentication photo and shows it on screen. Tapping _takePhoto goes
 * through the permission check into toTakePhoto, which opens ImageGridActivity for a result under
 * REQUEST_PHOTO_CODE. onActivityResult then decodes the first returned image and displays it in
 * photoImage.
 */
package com.velmebex.express.authentication

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import com.velmebex.express.courier.R
import com.velmebex.express.permission.PermissionFragment
import com.velmebex.express.permission.toTakePhotoWithPermissionCheck
import com.lzy.imagepicker.ImagePicker
import com.lzy.imagepicker.bean.ImageItem
import com.lzy.imagepicker.ui.ImageGridActivity
import kotlinx.android.synthetic.main.fragment_authentication_photo.*

class AuthenticationPhotoFragment : PermissionFragment() {

    override fun getLayoutRes(): Int {
        return R.layout.fragment_authentication_photo
    }

    private fun initListener() {
        // The -1 passed here is never used, because toTakePhoto always starts the picker with
        // REQUEST_PHOTO_CODE.
        _takePhoto.setOnClickListener { toTakePhotoWithPermissionCheck(-1) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a result carrying picked image items is handled; a cancel or any other result code
        // is ignored.
        if (resultCode != ImagePicker.RESULT_CODE_ITEMS) return
        if (data == null) return

        if (requestCode == REQUEST_PHOTO_CODE) {
            // The picker returns its items under "extra_result_items", and only the first item is
            // read.
            val filePath = data.getSerializableExtra("extra_result_items") as ArrayList<ImageItem>
            filePath?.let { list ->
                list[0]?.let {
                   // The whole file is decoded at full size into one bitmap.
                   val bitmap = BitmapFactory.decodeFile(it.path)
                   photoImage.setImageBitmap(bitmap)
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        this.initListener()
    }

    // Runs after the permission check has passed and ignores the requestCode it is given.
    override fun toTakePhoto(requestCode: Int) {
        val intent = Intent(context, ImageGridActivity::class.java)
        intent.putExtra("TAKE", true)
        startActivityForResult(intent, REQUEST_PHOTO_CODE)
    }

    companion object {
        const val REQUEST_PHOTO_CODE = 201
    }
}
