/*
 * Builds a white return-receipt panel from an inflated layout and fills its money fields from a
 * PrintTaxData, according to which second-page template applies. updateView looks up views in that
 * layout, so it only works after construction has inflated it. The freight/insurance branch hides
 * the COD and material title rows, and the COD/material branch hides the insurance and freight
 * title rows. Both branches write their own subtotals into the same three tax views. The
 * receivable total depends on isShowTotal. textSizeMap is separate: it turns a float text size
 * into a level from 1 to 5.
 */
package com.velmebex.express.print.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.velmebex.express.courier.R
import com.velmebex.express.print.PrintTaxData
import com.velmebex.express.print.SecondPageTemplate
import com.velmebex.express.task.data.PickupData
import com.velmebex.express.util.ParcelTextFormatter

class PrintReturnView : LinearLayout {
    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        // attachToRoot is true, so the layout's children become children of this LinearLayout,
        // which is why findViewById on this view finds them in updateView.
        LayoutInflater.from(context).inflate(R.layout.view_print_return, this, true)
        setBackgroundColor(Color.WHITE)
    }

    /**
     * @param pickData 取件数据源
     * @param isShowTotal 控制是否展示应收总计
     * */
    fun updateView(
        printTaxData: PrintTaxData,
        pickData: PickupData,
        secondPageTemplate: SecondPageTemplate,
        isShowTotal: Boolean,
    ) {
        // Any template other than these two leaves every view untouched. Neither branch sets back
        // to visible the rows the other branch hides, so reusing one view for different templates
        // keeps earlier hidden rows hidden.
        when (secondPageTemplate) {
            // 有运费险和（或）运费
            SecondPageTemplate.HAVE_FREIGHT_OR_INSURE -> {
                findViewById<TextView>(R.id.freight_fee).text =
                    ParcelTextFormatter.getMoneyText(printTaxData.freight_insure_amount)
                findViewById<TextView>(R.id.freight_fee_tax).text =
                    ParcelTextFormatter.getMoneyText(printTaxData.vat_freight_insure_amount)
                findViewById<TextView>(R.id.insure_fee).text =
                    ParcelTextFormatter.getMoneyText(printTaxData.insure_amount)
                findViewById<TextView>(R.id.insure_fee_tax).text =
                    ParcelTextFormatter.getMoneyText(printTaxData.vat_insure_amount)

                // Each template shows only its own fee rows: here the COD and material titles go,
                // and the other branch hides the insurance and freight titles instead.
                findViewById<TextView>(R.id._cod_title).visibility = View.GONE
                findViewById<TextView>(R.id._material_title).visibility = View.GONE

                // The before-tax, tax and after-tax views are shared by both templates. This
                // branch fills them with the insurance-side totals, and the other branch fills
                // them with the material-and-COD totals.
                findViewById<TextView>(R.id._tax_before_num).text =
                    ParcelTextFormatter.getMoneyText(printTaxData.vat_insure_pre_total_amount)
                findViewById<TextView>(R.id._tax_num).text =
                    ParcelTextFormatter.getMoneyText(printTaxData.vat_insure_total_amount)
                findViewById<TextView>(R.id._tax_after_num).text =
                    ParcelTextFormatter.getMoneyText(printTaxData.vat_insure_after_total_amount)

                // Only this branch makes the insurance introduction and the QR text visible.
                // qr_url is shown as plain text in a TextView.
                findViewById<TextView>(R.id._insure_introduce).visibility = View.VISIBLE

                //二维码
                findViewById<TextView>(R.id._qrcode).visibility = View.VISIBLE
                findViewById<TextView>(R.id._qrcode).text = printTaxData.qr_url

                // When the total is off, only the title row is hidden. The _receive_total text is
                // left as it was.
                if (isShowTotal) {
                    findViewById<TextView>(R.id._receive_total).text =
                        ParcelTextFormatter.getMoneyText(printTaxData.receivable_amount)
                    findViewById<TextView>(R.id._total_title).visibility = View.VISIBLE
                } else {
                    findViewById<TextView>(R.id._total_title).visibility = View.GONE
                }
            }
            // 有托寄物或（和）代收货款
            SecondPageTemplate.HAVE_COD_OR_MATERIAL -> {
                findViewById<TextView>(R.id.cod_fee).text =
                    ParcelTextFormatter.getMoneyText(printTaxData.cod_poundage_amount)
                findViewById<TextView>(R.id.cod_fee_tax).text =
                    ParcelTextFormatter.getMoneyText(printTaxData.vat_cod_poundage_amount)
                findViewById<TextView>(R.id.parcel_fee).text =
                    ParcelTextFormatter.getMoneyText(printTaxData.material_amount)
                findViewById<TextView>(R.id.parcel_fee_tax).text =
                    ParcelTextFormatter.getMoneyText(printTaxData.vat_material_amount)

                findViewById<TextView>(R.id._insure_title).visibility = View.GONE
                findViewById<TextView>(R.id._freight_title).visibility = View.GONE

                findViewById<TextView>(R.id._tax_before_num).text =
                    ParcelTextFormatter.getMoneyText(printTaxData.vat_mater_and_cod_pre_total_amount)
                findViewById<TextView>(R.id._tax_num).text =
                    ParcelTextFormatter.getMoneyText(printTaxData.vat_mater_and_cod_total_amount)
                findViewById<TextView>(R.id._tax_after_num).text =
                    ParcelTextFormatter.getMoneyText(printTaxData.vat_mater_and_cod_after_total_amount)

                // Unlike the freight branch, a false isShowTotal changes nothing here, so the
                // total title keeps its current visibility. A true value also hides the insurance
                // introduction.
                if (isShowTotal) {
                    findViewById<TextView>(R.id._receive_total).text =
                        ParcelTextFormatter.getMoneyText(printTaxData.receivable_amount)
                    findViewById<TextView>(R.id._insure_introduce).visibility = View.GONE
                    findViewById<TextView>(R.id._pay_type_tips).visibility = View.VISIBLE
                    // The payment tip shows a fixed string that is not taken from resources.
                    findViewById<TextView>(R.id._pay_type_tips).text = "ราคาสินค้า/บริการรวมภาษีมูลค่าเพิ่มแล้ว"
                }
            }
            else -> {
            }
        }
    }

    /**
     * Matching uses exact float equality, so only the five listed sizes map to their own levels.
     * For example, 30.0f gives 3, while 29.9f falls to the default.
     */
    fun textSizeMap(textSize: Float): Int {
        return when (textSize) {
            14.0f -> {
                //小“”1
                1
            }
            22.0f -> {
                //中“”2
                2
            }
            30.0f -> {
                //”大“3
                3
            }
            46.0f -> {
                //”大号“4
                4
            }
            62.0f -> {
                //”超大号“5
                5
            }
            else -> {
                // Unmatched sizes get 2, the same level as 22.0f.
                2
            }
        }
    }
}
