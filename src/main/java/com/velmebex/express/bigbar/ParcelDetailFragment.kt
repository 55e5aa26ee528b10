/*
 * Shows the full details of one parcel: its number, type, sizes, weights, fees, insurance, COD and
 * discount amounts, and the sender and receiver contacts. Data comes either as a serialized
 * DetailParcelData in the arguments or from a network fetch by parcel number, and both paths end
 * in showDetail. showDetail fills the views and then calls setupActions, which attaches the call
 * and SMS handlers for the sender and receiver. The parcel number is kept in refresh.tag so
 * pull-to-refresh can fetch again, and isTruth, set during each fetch, decides which endpoint is
 * used and how insurance amounts are shown.
 */
package com.velmebex.express.bigbar

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.courier.R
import com.velmebex.express.login.Login
import com.velmebex.express.parcel.ParcelService
import com.velmebex.express.parcel.data.DetailParcelData
import com.velmebex.express.pickup.adapter.MessageAdapter
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.express.util.DateTimeUtils.getStandardDate
import com.velmebex.express.util.startCall
import com.velmebex.express.util.toMessageView
import com.velmebex.widget.dialog.HintDialog
import kotlinx.android.synthetic.main.parcel_detial.*
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@SuppressLint("ValidFragment")
class ParcelDetailFragment : LoggingFragment() {

    /**
     * Argument keys: a parcel number to fetch, a ready DetailParcelData to show without a request,
     * and a flag choosing the detail endpoint and the insurance display mode.
     */
    companion object{

        const val  PNO_KEY = "pno"
        const val  PARCEL_DATA_KEY = "parcelData"
        const val  PRICE_REALNESS_KEY = "price_realness"
    }
    /**
     * Written only inside fetchDetail, so a parcel shown straight from arguments without a fetch
     * is shown with isTruth false, using the server's insurance text fields.
     */
    var isTruth : Boolean = false

    override fun getLayoutRes(): Int {
        return R.layout.parcel_detial
    }

    /**
     * If both keys are present, the fetch is launched first and the passed data is shown at once;
     * the fetch result later replaces it when it arrives, and refresh.tag ends up holding
     * parcelData.pno.
     */
    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        detail_title.back.setOnClickListener { _mActivity.onBackPressed() }
        //有运单号的话 通过运单号去请求
        arguments?.getString(PNO_KEY)?.let { pno ->
            refresh.tag = pno
            fetchDetail(pno)
        }
        //直接从外部读，减少请求
        arguments?.getSerializable(PARCEL_DATA_KEY)?.let { parcel ->
            val parcelData = parcel as DetailParcelData
            refresh.tag = parcelData.pno
            showDetail(parcelData)
        }
        // refresh.tag is the only source of the parcel number for refreshes; with no number the
        // spinner is stopped so it does not keep turning.
        refresh.setOnRefreshListener{
            if(refresh.tag==null){
               refresh.isRefreshing = false
                return@setOnRefreshListener
            }
            val pno = refresh.tag
            fetchDetail(pno as String)
        }
    }

    /**
     * Builds a new Retrofit client on each call; the two branches differ only in the service
     * method called.
     */
    private fun fetchDetail(pno: String) {

        isTruth = requireArguments().getBoolean(PRICE_REALNESS_KEY, false)
        // The coroutine belongs to the fragment's lifecycle scope and starts only once the
        // lifecycle is at least CREATED.
        this.lifecycleScope.launchWhenCreated {

            try {
                val response =if(isTruth){
                    Retrofit.Builder()
                            .client(OKHttpWrapper.getClientInstance())
                            .addConverterFactory(GsonConverterFactory.create())
                            .baseUrl(fetchCallUrl())
                            .build().create(ParcelService::class.java).getParcelDetail(pno, null).awaitFlashResponse(false, true)
                }else{
                    Retrofit.Builder()
                            .client(OKHttpWrapper.getClientInstance())
                            .addConverterFactory(GsonConverterFactory.create())
                            .baseUrl(fetchCallUrl())
                            .build().create(ParcelService::class.java).getParcelDetailV0(pno).awaitFlashResponse(false, true)
                 }
                // Safe calls are used here and in the catch block because the view may already be
                // gone when the response arrives.
                refresh?.isRefreshing = false
                response?.run {
                    // Only code 1 with non-null data updates the screen; any other code or a null
                    // response leaves the current content as it is.
                    if (code == 1) {
                        //showcontent
                        response.data?.let {
                            showDetail(it)
                        }
                    }
                }
            } catch (e: FlashErrorResponse) {
                refresh?.isRefreshing = false

               // Any error code other than 100112 shows the server message in a toast; that one
               // code calls reLogin instead, with no message.
               if(e.errorResponse.code!=100112){
                   Toast.makeText(requireActivity(), e.errorResponse.message, Toast.LENGTH_SHORT).show()
               }else{

                   Login.instance.reLogin()
               }

            }
        }
    }

    @Suppress("SetTextI18n")
    private fun showDetail(data: DetailParcelData) {
        // Returns early when the fragment is detached, the activity is missing or finishing, or
        // the view is gone, so a late network result touches no views.
        if(isDetached || _mActivity==null || _mActivity!!.isFinishing){
            return
        }
        if(sv_detial==null){
            return
        }
        sv_detial.visibility = View.VISIBLE
        tab_orderId.tvMiddle.text = data.pno_display

        //快件类型
        tab_product_type.tvMiddle.text = data.express_category_text
        //寄件时间pickuped_at

        tab_send_time.tvMiddle.text = getStandardDate(data.pickuped_at.toLong())

        //物品类型
        tab_goods_type.tvMiddle.text = data.article_category_text
        //重量
        tab_weight.tvMiddle.text = ParcelTextFormatter.getWeightText(data.courier_weight)+" KG"

        // The size row is set only when either length is positive. Courier dimensions win when
        // courier_height > 0. For example, courier_height 0 with width 10, length 20 and height 5
        // gives "10*20*5", in width*length*height order.
        if(data.length>0 || data.courier_length>0){
            tabCourierSize.tvMiddle.text = if(data.courier_height.let { it>0 }){
                "${data.courier_width}*${data.courier_length}*${data.courier_height}"
            }else{
                "${data.width}*${data.length}*${data.height}"

            }
        }

        // Keeper weight and keeper size are written only when positive and non-null; otherwise the
        // rows keep their text from the layout or from an earlier call.
        if(data.store_keeper_weight.let { it!=null && it >0 }){

        tab_keep_weight.tvMiddle.text = ParcelTextFormatter.getWeightText(data.store_keeper_weight!!, true)+" KG"
        }
        if(data.store_keeper_height.let { it!=null && it >0 }){
            tabKeepSize.tvMiddle.text = "${data.store_keeper_width}*${data.store_keeper_length}*${data.store_keeper_height}"

        }
        //包装费

        tab_material_money.tvMiddle.text = ParcelTextFormatter.getMoneyText(data.run { material_amount?:0 })
        //保价金额
        tab_insure_value.tvMiddle.text = if (isTruth) {

            // When isTruth is set, an uninsured parcel shows "0.00" whatever insure_declare_value
            // holds.
            if (data.insured) ParcelTextFormatter.getMoneyText(data.insure_declare_value) else "0.00"

        } else {

            // Without isTruth, the server's ready-made text is shown as is.
            data.insure_declare_value_text
        }
        //保价费
        tab_insure_money.tvMiddle.text = if (isTruth) {

            if (data.insured) ParcelTextFormatter.getMoneyText(data.insure_amount) else "0.00"

        } else {

           data.insure_amount_text
        }

        tabParcelFee.tvMiddle.text= ParcelTextFormatter.getMoneyText( data.run{parcel_amount_before?:0} )
        // m2 is the COD poundage amount, with null treated as 0; it controls the VAT suffix on two
        // labels below.
        val m2 = data.run{cod_poundage_amount?:0} // cod Poundage
        //运费
            //总金额
        if(m2!! >0){
            // The suffix is added only when m2 > 0 and is never removed, so when m2 is 0 the label
            // keeps its layout or earlier text.
            tab_total_money.tvName.text  = getString(R.string.totoal) +"("+getString(R.string.excVat)+")"
        }
            tab_total_money.tvMiddle.text = ParcelTextFormatter.getMoneyText(data.run { store_total_amount?:0 })
            tab_COD_money.tvMiddle.text = ParcelTextFormatter.getMoneyText(data.run { cod_amount?:0 })
            if (  m2 >0 ) {
                tab_COD_fee.tvName.text=getString(R.string.codFee)+"("+getString(R.string.excVat)+")"
            }
            tab_COD_fee.tvMiddle.text=ParcelTextFormatter.getMoneyText((m2))
           // A positive deduction is shown with a leading minus, so 5 becomes "-" plus the
           // formatted 5. Zero or less is shown as "0.00".
           discountDeduction.tvMiddle.text = if(data.coupon_deduction_amount .let { it>0}){
               "-"+  ParcelTextFormatter.getMoneyText(data.coupon_deduction_amount)

           }else{
               "0.00"
            }
        // The colour follows the same > 0 test as the text above, so a real deduction is always
        // drawn with color_ff00.
        discountDeduction.tvMiddle.setTextColor(resources.getColor(if(data.coupon_deduction_amount .let { it>0}){
            R.color.color_ff00
        }else{
            R.color.color_3130
        }
          ))




        //Receiving addres 收件人地址  ： dst_detail_address
        dstNameAndPhone
                .text = "${getString(R.string.collect_)} ${data.dst_name}  ${data.dst_phone}${if (data.dst_home_phone.isNullOrEmpty()) "" else "," + data.dst_home_phone}"
        dstAddress
                .text = ParcelTextFormatter.getStandAddress(data.dst_province_name,data.dst_city_name,
                data.dst_district_name,data.dst_detail_address)

        //sender 寄件人地址      ：src_detail_address
        srcAddress
                .text = ParcelTextFormatter.getStandAddress(data.src_province_name,data.src_city_name,
                data.src_district_name,data.src_detail_address)
        srcNameAndPhone
                .text = "${getString(R.string.sender)} ${data.src_name}  ${data.src_phone}"
        // The freight insurance row is written only when it is enabled; otherwise it keeps its
        // earlier text.
        if(data.freight_insure_enabled){
           freightInsure.tvMiddle.text =ParcelTextFormatter.getMoneyText( data.freight_insure_amount )
        }
        // Handlers are attached only after data is shown, so the cells do nothing before the first
        // load. Each refresh replaces them with closures over the newest data.
        setupActions(data)

    }




    /**
     * Sets up four similar handlers: call and SMS for the receiver, and call and SMS for the
     * sender. Each reads its phone number from the data captured at that moment.
     */
    private fun setupActions(data: DetailParcelData) {
        dstCell.setOnClickListener { _ ->

            val dialog = HintDialog(_mActivity).apply {

                // A number containing "ext" in any case, or the other extension marker, gets a
                // hint and the raw number in the message instead of the plain confirmation,
                // because it may not dial as it stands.
                setMessage(

                        if(data.dst_phone.contains("ext", true)||data.dst_phone.contains("ต่อ")) resources.getString(R.string.hintPhone)+"\n "+data.dst_phone else resources.getString(R.string.confirm_call))

            }
            dialog.setListener(object: HintDialog.ButtonClickListener {
                override fun leftClick() {
                    // The left button places the call and the right button adds nothing. Closing
                    // the dialog is left to HintDialog.
                    startCall(data.dst_phone, _mActivity)
                }
                override fun rightClick() {
                }


            })
                    dialog.show()
        }


        srcCell.setOnClickListener {
        
            val dialog = HintDialog(_mActivity).apply {
                setMessage(
                        if(data.src_phone.contains("ext", true)||data.src_phone.contains("ต่อ")) resources.getString(R.string.hintPhone)+"\n "+data.src_phone else resources.getString(R.string.confirm_call))
            }
            dialog.setListener(object: HintDialog.ButtonClickListener{
                override fun leftClick() {

                    startCall(data.src_phone, _mActivity)
                }
                override fun rightClick() {
                }

            })
            dialog.show()

        }

        srcMessage.setOnClickListener {

            // 显示短信模板选择列表
            val SMS_Templates = resources.getStringArray(R.array.SMS_Templates)
            //弹 出发送信息 窗口
            val dialog = AlertDialog.Builder(_mActivity).create()


            //加载模板列表
            val arrayView = LayoutInflater.from(_mActivity).inflate(R.layout.dialog_message_view, null)
            dialog.setView(arrayView)
            // The position clicked is used as an index into SMS_Templates, so the adapter's rows
            // must match the order of that array.
            val listView = arrayView.findViewById<View>(R.id.lvMessagetype) as ListView
            listView.adapter = MessageAdapter()
            arrayView.findViewById<ListView>(R.id.lvMessagetype)
                    .setOnItemClickListener { parent, view, position, id ->
                        // on item clicked
                        if (dialog.isShowing) {
                            dialog.dismiss()
                        }
                        SMS_Templates[position]
                        toMessageView(data.src_phone, SMS_Templates[position], _mActivity)

                    }

            // The "no template" option opens the message view with an empty body.
            arrayView.findViewById<TextView>(R.id.noChoseTemplete).setOnClickListener {
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
                toMessageView(data.src_phone,"", _mActivity)

            }
            //         show dialog
            dialog.show()



        }

        // Works the same as the sender's SMS handler, but uses dst_phone.
        dstMessage.setOnClickListener {


            // 显示短信模板选择列表
            val SMS_Templates = resources.getStringArray(R.array.SMS_Templates)
            //弹 出发送信息 窗口
            val dialog = AlertDialog.Builder(_mActivity).create()


            //加载模板列表
            val arrayView = LayoutInflater.from(_mActivity).inflate(R.layout.dialog_message_view, null)
            dialog.setView(arrayView)
            val listView = arrayView.findViewById<View>(R.id.lvMessagetype) as ListView
            listView.adapter = MessageAdapter()
            arrayView.findViewById<ListView>(R.id.lvMessagetype)
                    .setOnItemClickListener { parent, view, position, id ->
                        // on item clicked
                        if (dialog.isShowing) {
                            dialog.dismiss()
                        }
                        SMS_Templates[position]
                        toMessageView(data.dst_phone, SMS_Templates[position], _mActivity)
                    }
            arrayView.findViewById<TextView>(R.id.noChoseTemplete).setOnClickListener {
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
                toMessageView(data.dst_phone,"", _mActivity)

            }
            //         show dialog
            dialog.show()


        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }


}
