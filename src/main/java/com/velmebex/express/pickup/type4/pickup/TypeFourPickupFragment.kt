package com.velmebex.express.pickup.type4.pickup

import android.view.LayoutInflater
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.Toast
import com.velmebex.express.configuration.ConfigurationReader
import com.velmebex.express.courier.R
import com.velmebex.express.parcel.data.QuickKey
import com.velmebex.express.pickup.adapter.TypeAdapter
import com.velmebex.express.reimbursement.ImagePreData
import com.velmebex.ids.ViewIds
import com.velmebex.express.upload.OssUploader
import com.velmebex.widget.dialog.BottomDialog
import com.velmebex.widget.dialog.LoadingDialog
import org.jetbrains.anko.g_2

class TypeFourPickupFragment
{

    // Reads the "article_category" list from configuration.
    suspend fun loadArticleCategory() = ConfigurationReader.instance().getConfigItemListFromJson("article_category")

    class TypeClickListener(val fragment: TypeFourPickupFragment):View.OnClickListener{
        override fun onClick(v: View?) {
            fragment.hideSoftInput()
            val dialog = BottomDialog(fragment._mActivity)
            // Not cancellable, so only an item tap or the back icon closes it.
            dialog.setCancelable(false)
            val view = LayoutInflater.from(dialog.context).inflate(R.layout.type_view, null)

            view.findViewById<GridView>(ViewIds.id.gv_type).adapter = TypeAdapter(fragment.configList)

            view.findViewById<GridView>(ViewIds.id.gv_type).setOnItemClickListener { _, _, position, _ ->
                val weight = fragment.mWeightData?.size ?: 0
                if (fragment.mTypeData != null && weight < 4) {
                    if (fragment.configList!![position].id != 10L) {
                        if (fragment.configList!![position].id == 11L) {
                            fragment.resetWeight()
                        }
                    } else {
                        fragment.resetWeight()
                    }
                }
                // The chosen item is read through a new adapter over the same configList, by the
                // tapped position.
                fragment.mTypeData = TypeAdapter(fragment.configList).data[position]

                fragment.setViewData()
                fragment.judgeSubmit()
                dialog.dismiss()
            }
            view.findViewById<ImageView>(ViewIds.id.tv_back).setOnClickListener {
                dialog.cancel()
            }
            dialog.setContentView(view)
            dialog.show()
        }
    }
    class DismissClickListener(val dialog:BottomDialog):View.OnClickListener{
        override fun onClick(v: View?) {
            dialog.dismiss()
        }
    }

    class UploadImageToNetAction(val fragment: TypeFourPickupFragment, val imagePreData: ImagePreData, val iamge: QuickKey, val loadingDialog: LoadingDialog):Function1<g_2<TypeFourPickupFragment>,Unit> {
        override fun invoke(p1:g_2<TypeFourPickupFragment>)
        {

            // Results reach the screen only through runOnUiThread, so this body may run off the
            // main thread.
            try{
                val result = OssUploader.uploadFile(
                        imagePreData.endpoint,
                        imagePreData.access_key_id,
                        imagePreData.signature,
                        imagePreData.bucket_name,
                        imagePreData.object_key,
                        iamge.path,
                        imagePreData.date,
                        false
                )
                // A null result counts as a failed upload; a toast is shown and progress is
                // hidden.
                if (result == null)
                {
                    //上传图片失败
                    fragment.requireActivity().runOnUiThread(UploadFailureToastRunnable(this))
                } else
                {
                    // The object key is set on the image before pickupParcel, so the key is
                    // recorded before submission.
                    iamge.setObjectKey(imagePreData.object_key)
                    fragment.pickupParcel(loadingDialog)
                }
            } catch(e:Exception)
            {
                // An exception gets the same message and cleanup as a null result.
                fragment.requireActivity().runOnUiThread(UploadExceptionToastRunnable(this))
            }

        }

        class UploadFailureToastRunnable(val parent: UploadImageToNetAction):Runnable{
            override fun run() {
                Toast.makeText(parent.fragment.requireActivity(), R.string.imageUploadFailure, Toast.LENGTH_SHORT)
                        .show()
                parent.fragment.hideProgress(parent.loadingDialog)
            }
        }
        class UploadExceptionToastRunnable(val parent: UploadImageToNetAction):Runnable{
            override fun run() {
                Toast.makeText(parent.fragment.requireActivity(), R.string.imageUploadFailure, Toast.LENGTH_SHORT)
                        .show()
                parent.fragment.hideProgress(parent.loadingDialog)
            }
        }
    }

}
