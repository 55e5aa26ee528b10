/*
 * Shows the line items and total of a material sale passed in the arguments under "sellDetail",
 * and prints the sale over Bluetooth. The sale object is stored in the print button's tag, and
 * both the click handler and the device-picker result read it back from there. When a printer is
 * connected, printing starts at once. Otherwise the flow asks to turn Bluetooth on, then opens the
 * device list, saves the chosen device and prints.
 */
package com.velmebex.express.bigbar.material

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.bigbar.adapter.MaterialDetailAdapter
import com.velmebex.express.bluetooth.DeviceData
import com.velmebex.express.bluetooth.DeviceListActivity
import com.velmebex.express.configuration.ConfigurationReader
import com.velmebex.express.courier.R
import com.velmebex.express.funds.data.MaterialSellDetail
import com.velmebex.express.print.PrintUtils
import com.velmebex.widget.dialog.LoadingDialog
import kotlinx.android.synthetic.main.fragment_print_material.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class MaterialDetailFragment:LoggingFragment(){
    /**
     * Request codes 1003 and 12321 link these launches to the matching branches in
     * onActivityResult.
     */
    private fun connectPrinter() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // If BT is not on, request that it be enabled.
        if (!adapter.isEnabled) {
            val enableIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            startActivityForResult(enableIntent, 1003)
        } else {
            startActivityForResult(Intent(context, DeviceListActivity::class.java), 12321)
        }
    }

    private fun initRecycler() {
        materialRecycler.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        materialRecycler.adapter = MaterialDetailAdapter()
    }

    private fun initListener() {
        printBtn.setOnClickListener {
            // Returns silently when no sale was loaded, because the tag is only set when the
            // arguments held one.
            val data = printBtn.tag as? MaterialSellDetail ?: return@setOnClickListener
            if (ConfigurationReader.isConnect()) {
                printMaterial(data)
            }
            else {
                connectPrinter()
            }
        }
        titleBar.back.setOnClickListener{
            _mActivity.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 12321 && resultCode == Activity.RESULT_OK) {
            // A missing or wrongly typed device result ends the flow without saving a device or
            // printing.
            val serializable = data?.extras?.getSerializable(DeviceListActivity.EXTRA_DEVICE_ADDRESS) as? DeviceData ?: return
            ConfigurationReader.updateBt(serializable.name, serializable.address)
                    val materialData = printBtn.tag as? MaterialSellDetail ?: return
                    printMaterial(materialData)
        }
        // Once Bluetooth has been switched on, this moves on to the device picker so the 12321
        // branch can finish the print.
        if (requestCode == 1003 && resultCode == Activity.RESULT_OK) {
            startActivityForResult(Intent(context, DeviceListActivity::class.java), 12321)
        }
    }

    /**
     * initRecycler must run first. Otherwise the safe cast below finds no adapter and setData is
     * skipped.
     */
    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        initRecycler()
        val materialData = arguments?.getSerializable("sellDetail") as? MaterialSellDetail
        if (materialData != null) {
            (materialRecycler.adapter as? MaterialDetailAdapter)?.setData(materialData.detail_dtos)
            printBtn.tag = materialData
            totalMaterialMoney.text=SpannableStringBuilder("${resources.getString(R.string.materialFeeTotal)}  ${materialData.total_amount/100}").apply {
                // The span starts at the label's length, so only the text after it is coloured
                // red: the two spaces and the amount.
                setSpan(ForegroundColorSpan(Color.parseColor("#fe0000")), resources.getString(R.string.materialFeeTotal).length, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            printBtn.isEnabled=true
        }
        initListener()
    }

    private fun printMaterial(materialData: MaterialSellDetail) {
        val loadingDialog= LoadingDialog(_mActivity)
        loadingDialog.setCancelable(false)
        loadingDialog.setMessage(resources.getString(R.string.link_printer))
        loadingDialog.show()
        // Printing runs off the main thread. The dialog cannot be cancelled, so the user waits
        // until the print call returns and the UI thread dismisses it.
        doAsync {
            PrintUtils.instance.printMaterialReturn(materialData)
            uiThread {
                loadingDialog.dismiss()
            }
        }

    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_print_material
    }
}
