/*
 * Declares Retrofit GET calls for the "backyard" message endpoints, each returning a Call of
 * ResponseData. MessageServiceImp uses the list and detail calls.
 */
package com.velmebex.express.msg

import com.velmebex.core.net.ResponseData
import com.velmebex.express.attendance.UnReadBody
import com.velmebex.message.data.MessageDetailInfo
import com.velmebex.message.data.MessageLast
import com.velmebex.message.data.MessageListReturnData
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface NewMessageService {

    /**
     * The p argument is sent as query parameter "p".
     */
    @GET("backyard/msg_list")
    fun getMessageList(@Query("p") p: Int): Call<ResponseData<MessageListReturnData>>

    /**
     * The id is sent as query parameter "msg_id".
     */
    @GET("backyard/msg_detail_new")
    fun getMessageDetailNew(@Query("msg_id") id: String): Call<ResponseData<MessageDetailInfo>>

    @GET("backyard/un_read_and_audit")
    fun getUnRead(): Call<ResponseData<UnReadBody>>

    @GET("backyard/get_new_msg")
    fun getLastMessage(): Call<ResponseData<MessageLast>>

}
