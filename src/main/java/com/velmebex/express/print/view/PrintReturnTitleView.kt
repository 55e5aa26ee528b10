/*
 * Builds a white printable header and parcel list for a pickup receipt: updateView inflates one
 * layout into this LinearLayout, then the returnType constant picks which header groups show and
 * which fields get filled. Header text comes from the pickup, the tax data and the user info held
 * by UserDataServiceFileImpl.instance. For TITLE_RETURN and ONLY_RETURN the data list is walked in
 * order, adding one row per ParcelData plus spacer layouts at fixed positions, until the first
 * String entry adds a footer and ends the call. calc wraps the customer address by measured width
 * before its first two lines are shown.
 */
package com.velmebex.express.print.view

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import com.velmebex.e.R
import com.velmebex.express.print.FirstPageTemplate
import com.velmebex.express.print.PrintTaxData
import com.velmebex.express.print.SecondPageTemplate
import com.velmebex.express.task.data.ParcelData
import com.velmebex.express.task.data.PickupData
import com.velmebex.express.task.data.PickupDetailData
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.express.util.DateTimeUtils
import com.velmebex.express.util.MiscUtils
import com.velmebex.express.util.ParcelTextFormatter

/**
 * Created in code with a Context only; it shows nothing until updateView inflates its layout.
 */
class PrintReturnTitleView(context:Context):LinearLayout(context) {
    // Splits text into lines that fit into selfWidth pixels when drawn with paint.
    private fun calc(paint: Paint, text :String ,  selfWidth:Int):List<String>{
        var list :MutableList<String> = mutableListOf<String>()

        // An empty text gives a single newline entry rather than an empty list, so a caller
        // reading items[0] still gets a line.
        if(text.isEmpty()){
            list.add("\n")
            return list
        }

        // A zero width returns no lines at all, so callers must handle an empty result.
        if(selfWidth==0) {
            return list
        }

        // row is how many "X" glyphs fit the width: with an X of 20 px and a width of 480 it is
        // 24, and the first line is seeded with row + 1 = 25 characters without measuring them.
        val wtf = paint.measureText("X")
        val wid =selfWidth.toFloat()
        val row = (wid / wtf).toInt()
        val startLen = row + 1
        val first = text.substring(0, Math.min(startLen, text.length))
        var sb = StringBuilder(first)
        var start = 0
        var end = startLen
        // Grows the current line one character at a time, measuring the span from start through
        // end inclusive; a text of row + 1 characters or fewer skips the loop and comes back as
        // one line.
        while (end < text.length) {
            val substring = text.substring(start, end + 1)
            val measureText = paint.measureText(substring)
            // The measured span includes the character at end, so on overflow the line is emitted
            // without it and that character opens the next line.
            if (measureText > wid) {
                list.add(sb.toString())
                sb = StringBuilder()

                // If row characters or fewer remain, they become the last line as they are,
                // unmeasured.
                if (text.length - end <= row) {
                    val substring1 = text.substring(end, text.length)
                    list.add(substring1)
                    break
                }
                // Otherwise the next line is seeded with row characters from end, and start moves
                // to end so later measurements cover only the new line.
                sb.append(text.substring(end, end + row))
                start = end
                end = end + row

            } else {
                val charAt = text[end]
                sb.append(charAt)
                end++
            }
        }
        // Emits the last partly built line; after the break above sb is empty, so no line is added
        // twice.
        if (sb.isNotEmpty()) {
            list.add(sb.toString())
        }
        return list
    }

    /**
     * Inflates the layout with this as parent and attaches it, so each call adds another copy of
     * the layout's views; the background is forced to white for printing.
     */
    private fun init(context: Context , returnType:Int){
        LayoutInflater.from(context).inflate(R.layout.view_print_title_return,this,true)
        setBackgroundColor(Color.WHITE)
    }

    /**
     * Values for updateView's returnType; any other value skips the header branch and the parcel
     * list, leaving only the inflated layout and the store_category check.
     */
    companion object{
        const val ONLY_TITLE = 0
        const val TITLE_RETURN = 1
        const val ONLY_RETURN = 2
    }

    /**
     * data must be non-null when returnType is TITLE_RETURN or ONLY_RETURN, because it is
     * dereferenced with !! and a null throws NullPointerException.
     */
    fun updateView(
        pickupData: PickupData,
        data: List<Any?>?,
        firstPageTemplate: FirstPageTemplate? =null,
        secondPageTemplate: SecondPageTemplate? =null,
        pickDetailData: PickupDetailData?,
        taxData: PrintTaxData,
        returnType: Int
    ){
        init(context , returnType)
        // Both address parts are read once and written only when both are non-empty; otherwise the
        // layout's own address text stays.
        val address1 = UserDataServiceFileImpl.instance.userInfo?.company_address_part1
        val address2 = UserDataServiceFileImpl.instance.userInfo?.company_address_part2

        when(returnType){
            ONLY_TITLE->{
                findViewById<Group>(R.id._group2).visibility =View.GONE
                findViewById<Group>(R.id._group)?.visibility =View.VISIBLE
                findViewById<Group>(R.id._drop_off_group).visibility =View.GONE
                findViewById<Group>(R.id._fh_group)?.visibility =View.VISIBLE

                // DateTimeUtils is passed epoch seconds, not milliseconds.
                findViewById<TextView>(R.id._date).text = "วันที่:"+DateTimeUtils.getDDMMYYYYDate(System.currentTimeMillis()/1000)

                findViewById<TextView>(R.id._task_id).text = "เลขที่:"+pickupData.id.toString()

                // Only the two listed templates set a label; a null or any other template sets an
                // empty string.
                findViewById<TextView>(R.id._customer_pay_type).text = when(secondPageTemplate){
                    SecondPageTemplate.HAVE_FREIGHT_OR_INSURE -> "ใบรับฝากชำระค่าเบี้ยประกัน"
                    SecondPageTemplate.HAVE_COD_OR_MATERIAL -> "ใบกำกับภาษีอย่างย่อ/ใบเสร็จรับเงิน"
                    else -> ""
                }

                if(!address1.isNullOrEmpty() && !address2.isNullOrEmpty()){
                    findViewById<TextView>(R.id._address2).text = address1
                    findViewById<TextView>(R.id._address3).text = address2
                    findViewById<TextView>(R.id._address4).text = ""
                }
            }
            TITLE_RETURN->{

                findViewById<Group>(R.id._group2).visibility =View.VISIBLE
                findViewById<Group>(R.id._group)?.visibility =View.VISIBLE
                findViewById<Group>(R.id._fh_group)?.visibility =View.VISIBLE


                // A settlement_category of 1 picks the receipt heading and any other value the
                // other heading; the same pickup field later chooses the footer layout and whether
                // a total amount is written.
                val pay_type = if(pickupData.settlement_category==1){
                    "ใบเสร็จรับเงิน"
                }else{
                    "ใบรับงาน"
                }


                findViewById<TextView>(R.id._customer_pay_type).text = pay_type

                findViewById<TextView>(R.id._date).text = "วันที่:"+DateTimeUtils.getDDMMYYYYDate(System.currentTimeMillis()/1000)

                findViewById<TextView>(R.id._task_id).text = "เลขที่:"+pickupData.id.toString()


                findViewById<TextView>(R.id._cust_no).text ="CUSTOMER No:"+(taxData?.customer_no)

                findViewById<TextView>(R.id._cust_name).text ="CUSTOMER:"+ (taxData.replace_customer_name())

                if(address1.isNullOrEmpty() || address2.isNullOrEmpty()){

                }else {
                    findViewById<TextView>(R.id._address2).text = address1
                    findViewById<TextView>(R.id._address3).text = address2
                    findViewById<TextView>(R.id._address4).text = ""
                }

                // The address is wrapped at a fixed 480 px using this label's own paint, so the
                // "ADDRESS:" prefix counts toward the first line.
                val customerView = findViewById<TextView>(R.id._cust_address)

                var items = if(taxData.replace_customer_addr() !=null){
                    calc(customerView.paint ,"ADDRESS:"+taxData.replace_customer_addr() ,  480)
                }else{emptyList()}

                // With no address the label shows only the prefix; a second line makes
                // _cust_address2 visible, and any lines past the second are dropped.
                customerView.text = if(items.isEmpty()) "ADDRESS:" else items[0]
                if(items.size>1){
                    findViewById<TextView>(R.id._cust_address2).visibility = View.VISIBLE
                    findViewById<TextView>(R.id._cust_address2).text = if(taxData.replace_customer_addr()==null)"" else items[1]
                }

                findViewById<TextView>(R.id._cust_tax_id).text = "TAX ID:" +(taxData.tax_id?:"")
                findViewById<TextView>(R.id._cust_tel).text = "TEL:"+(taxData.tel)
                findViewById<TextView>(R.id._cust_email).text = "E-Mail:"+(taxData.email?:"")

                // A null drop_off_ka_flag counts as false, so the drop-off group is shown and the
                // placeholder hidden.
                if(taxData.drop_off_ka_flag ?: false){
                    findViewById<Group>(R.id._drop_off_group).visibility = View.GONE
                    findViewById<TextView>(R.id._placeholder).visibility = View.VISIBLE
                }else{
                    findViewById<Group>(R.id._drop_off_group).visibility = View.VISIBLE
                    findViewById<TextView>(R.id._placeholder).visibility = View.GONE
                }
            }
            ONLY_RETURN->{

                findViewById<Group>(R.id._group)?.visibility =View.GONE
                findViewById<Group>(R.id._fh_group)?.visibility =View.GONE
                findViewById<Group>(R.id._group2)?.visibility =View.GONE
                findViewById<Group>(R.id._drop_off_group).visibility =View.GONE
                findViewById<TextView>(R.id._placeholder).visibility =View.GONE
            }
        }
        val userInfo = UserDataServiceFileImpl.instance.userInfo
        // Runs after the branch for every returnType, so a store_category of 6 overrides the
        // _fh_group visibility set above with INVISIBLE, which keeps its space in the layout.
        if(userInfo?.store_category == 6){
            findViewById<Group>(R.id._fh_group)?.visibility = View.INVISIBLE
        }
        if((returnType==TITLE_RETURN)||(returnType == ONLY_RETURN)){

            val rootView = findViewById<LinearLayout>(R.id._linenear_layout)

            // count numbers only the ParcelData rows added so far and decides where spacer layouts
            // go.
            var count = 0
            data!!.forEach { detail ->
                if(detail is String){
                    // The footer layout is chosen by drop_off_ka_flag first and only then by the
                    // pickup's settlement_category.
                    val mFootView = LayoutInflater.from(context).inflate(
                        if(taxData.drop_off_ka_flag == true){
                            R.layout.item_print_dropoff_tail
                        }else{
                            if(pickupData.settlement_category == 1){
                                R.layout.item_print_total_number
                            }else{
                                R.layout.item_print_settlment
                            }
                        } ,
                        null , false)

                    if(pickupData.settlement_category == 1){
                        mFootView.findViewById<TextView>(R.id._total_amount).text = "Total Amount:"+ ParcelTextFormatter.getMoneyText(taxData.total_amount)
                    }
                    if(taxData.drop_off_ka_flag == true) {
                        mFootView.findViewById<TextView>(R.id._normal_package_num).text = "${taxData.normal_pack_number} pcs"
                        mFootView.findViewById<TextView>(R.id._cod_package_num).text = "${taxData.cod_pack_number} pcs"
                        mFootView.findViewById<TextView>(R.id._total_package_num).text = "${taxData.total_pack_number} pcs"
                    }
                    // forEach is inline, so the return below leaves updateView itself, not just
                    // the lambda; any entries after the first String are never read.
                    rootView.addView(mFootView)
                    // the footer ends the list
                    return

                }

                // An entry that is neither a String nor a ParcelData, including null, fails this
                // cast and throws.
                detail as ParcelData

                val parcel = detail
                // For ONLY_RETURN one spacer layout goes before the first parcel row.
                if((count == 0) && (ONLY_RETURN==returnType)){
                    LayoutInflater.from(context).inflate(R.layout.item_return_print_holder1,rootView , true)
                }

                val itemView = LayoutInflater.from(context).inflate(R.layout.item_print_return, null, false)
                itemView.findViewById<TextView>(R.id._pno).text = parcel.print_parcel_pno
                // Drop-off rows show the sender's name and postal code; other rows show the
                // receiver's name, and fill amount and size only when the parcel's own
                // settlement_category is 1.
                if(taxData.drop_off_ka_flag == true){
                    itemView.findViewById<TextView>(R.id._dst_name).text = MiscUtils.replaceSpecialStr(parcel.src_name)
                }else{
                    itemView.findViewById<TextView>(R.id._dst_name).text = MiscUtils.replaceSpecialStr(parcel.dst_name)
                }

                if(taxData.drop_off_ka_flag == true){
                    itemView.findViewById<TextView>(R.id._amount).text = parcel.src_postal_code
                    // A price_policy of 2 shows the three stored dimensions in place of the
                    // weight.
                    if(parcel.price_policy == 2){
                        itemView.findViewById<TextView>(R.id._pay_type).text = "${parcel.store_width}*${parcel.store_length}*${parcel.store_height}"
                    }else{
                        itemView.findViewById<TextView>(R.id._pay_type).text = "${ParcelTextFormatter.getWeightText(parcel.exhibition_weight)}KG"
                    }
                }else if(parcel.settlement_category == 1){
                    itemView.findViewById<TextView>(R.id._amount).text = "Amount:"+ ParcelTextFormatter.getMoneyText(parcel.store_parcel_amount)
                    if(parcel.price_policy == 2){
                        itemView.findViewById<TextView>(R.id._pay_type).text = "${parcel.store_width}*${parcel.store_length}*${parcel.store_height}"
                    }else{
                        itemView.findViewById<TextView>(R.id._pay_type).text = "${ParcelTextFormatter.getWeightText(parcel.exhibition_weight)}"
                    }
                }

                // COD text is set only for a positive cod_amount; otherwise the row layout's
                // default text stays.
                if(parcel.cod_amount>0)
                    itemView.findViewById<TextView>(R.id._cod).text = "COD:${(ParcelTextFormatter.getMoneyText(parcel.cod_amount))}"



                rootView.addView(itemView)

                // For TITLE_RETURN a spacer follows the 2nd and 5th rows (count 1 and 4), each
                // with its own holder layout; for ONLY_RETURN one follows the 7th and 10th rows,
                // and no other row gets a spacer.
                if(returnType==TITLE_RETURN){
                    when(count){
                        1, 4 ->{
                            LayoutInflater.from(context).inflate(if (count == 1) R.layout.item_return_print_holder else R.layout.item_return_print_holder1, rootView, true)
                        }
                    }
                }else{
                    when(count){
                        6, 9 ->{
                            LayoutInflater.from(context).inflate(R.layout.item_return_print_holder1, rootView, true)
                        }
                    }
                }
                count++
            }

        }
    }
}
