/*
 * Shows a bottom-anchored, non-cancelable dialog for choosing a packaging material. The two init
 * blocks run in declaration order: the first builds the adapter, and the second inflates the
 * layout, wires the listeners and shows the dialog. It also starts loading the list from
 * ConfigurationReader within the activity's lifecycle. Picking a list item or the no-material box
 * reports through DismissListener and then dismisses. The close view instead cancels the dialog
 * and notifies closeListener.
 */
package com.velmebex.express.weight

import android.app.Activity
import android.app.Dialog
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import androidx.lifecycle.lifecycleScope
import com.velmebex.express.configuration.ConfigurationReader
import com.velmebex.express.courier.R
import com.velmebex.express.static_resource_lib.MaterialData
import com.velmebex.express.weight.adapter.BaseItemAdapter
import com.velmebex.express.weight.adapter.SizeDialogAdapter
import kotlinx.android.synthetic.main.material_dialog.view.*
import me.yokeyword.fragmentation.SupportActivity

class MaterialDialog(private val activity : Activity?,
                     dismiss : DismissListener,
                     style : Int = R.style.bootom_dialog
                     ,private val closeListener : WeightInputDialog.CloseListener? = null,
                    private val material : MaterialData?)
    : Dialog(activity!!,style){

    private var sizeAdapter : SizeDialogAdapter? = null

    private val dismissListener : DismissListener? = dismiss

    private val closeView : View
    val mNoNeedMaterialView : CheckBox

    init{
        // This must come before the second init block, which assigns the adapter to the recycler
        // once loading finishes.
        sizeAdapter = SizeDialogAdapter().apply{
            setOnItemClickListener(object : BaseItemAdapter.OnItemClickListener<MaterialData> {
                override fun onItemClick(get: MaterialData, i: Int) {
                    dismissWithResult(get)
                }
            })
        }
    }

    interface DismissListener{
        fun onDisMiss(materialData: MaterialData?)
    }

    interface CloseListener{
        fun OnClose()
    }

    var mContentView : View

    init{
        mContentView = LayoutInflater.from(activity).inflate(R.layout.material_dialog, null);
        closeView = mContentView.closeInputWeight
        mNoNeedMaterialView = mContentView._no_need_material
        (activity as? SupportActivity)?.lifecycleScope?.launchWhenCreated {
            sizeAdapter?.updateData(initMaterialList())
            mContentView._recycler.adapter = sizeAdapter
        }
        // The listeners use closeView and mNoNeedMaterialView, so this call must follow their
        // assignment above.
        initListeners()
        show()
        setContentView(mContentView)
        setCancelable(false)
    }

    private fun initListeners(){
        closeView.setOnClickListener {
            cancel()
            closeListener?.OnClose()
        }
        mNoNeedMaterialView.setOnClickListener {
                // Selecting the box yields a synthetic entry with id -1. The check below uses the
                // same id to pre-tick the box when that entry is passed back in.
                dismissWithResult(
                    MaterialData(
                        -1,
                        context.getString(R.string.no_need_material),
                        "",
                        0,
                        0,
                        true
                    )
                )
        }

        material?.apply{
            // A passed-in material with id -1 means the previous choice was no material.
            if(materialId == -1){
                mNoNeedMaterialView.isChecked = true
            }
        }
    }

    private suspend fun initMaterialList(): MutableList<MaterialData> {
        return ConfigurationReader.instance().getMaterialList().also {
            // Marks as checked the first loaded entry equal to material; if none matches, nothing
            // is marked, and a null list throws at the non-null assertion.
            it?.firstOrNull { it -> it == material }?.apply {
                isChecked = true
            }
        }!!.toMutableList()
    }


    override fun show() {
        super.show()
        window?.attributes?.apply {
            gravity = Gravity.BOTTOM
            width = WindowManager.LayoutParams.MATCH_PARENT
            height = WindowManager.LayoutParams.WRAP_CONTENT
        }
        window?.decorView?.setPadding(0, 0, 0, 0)
        // Assigning the attributes back makes the window apply the gravity and size changes above.
        window?.attributes = this.window?.attributes
    }

    private fun dismissWithResult(data : MaterialData){
        // The listener receives the choice before the dialog closes.
        dismissListener?.onDisMiss(data)
        dismiss()
    }
}
