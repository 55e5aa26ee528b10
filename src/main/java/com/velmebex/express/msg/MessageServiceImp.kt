/*
 * Fetches message pages and single messages from the server with Retrofit and mirrors them into
 * the local message table, which loadMessageDb reads back. Each network method builds its own
 * Retrofit client, awaits the response, and does its database work on Dispatchers.IO. A null
 * response yields null, and for a detail request it also deletes that message's stored row.
 */
package com.velmebex.express.msg

import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.ResponseData
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.configuration.data.MessageTableItem
import com.velmebex.express.core.getFlashAppDatabase
import com.velmebex.core.fragment.BaseTabFragment
import com.velmebex.message.data.MessageDetailInfo
import com.velmebex.message.data.MessageListData
import com.velmebex.message.data.MessageListReturnData
import com.velmebex.message.data.WebContentData
import com.velmebex.message.repository.MessageRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class MessageServiceImp : MessageRepository {

    override suspend fun loadMessageList(fragment: BaseTabFragment, p: Int): Pair<Boolean/*是否还有更多*/, List<MessageListData>/*所有数据*/>? =
        fragment.run {
            // The "php" URL is used as the base when present; otherwise fetchCallUrl() with no
            // arguments supplies it.
            val baseUrl = fetchCallUrl(urlType = "php")
            val responseData = Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(baseUrl ?: fetchCallUrl())
                .build()
                .create(NewMessageService::class.java).getMessageList(p)
                .awaitFlashResponse() ?: return@run null

            withContext(Dispatchers.IO) {
                getFlashAppDatabase().messageDao().insertAll(responseData.data.data.mapTo(ArrayList()) {
                    // A null category is stored as "" and a null update_state as "0".
                    MessageTableItem(it.read_state, it.msg_id, it.title, it.push_time, it.top_state, it.category ?: "", it.update_state ?: "0")
                })
                // Drop stored messages older than 90 days
                val list = getFlashAppDatabase().messageDao().queryByTime(System.currentTimeMillis() / 1000 - 90 * 24 * 60 * 60)
                // The cutoff is in epoch seconds: 90 × 86,400 = 7,776,000 seconds before now. This
                // check is what keeps the !! below from failing.
                if (list.isNullOrEmpty().not()) {
                    getFlashAppDatabase().messageDao().deleteMore(list!!.toMutableList())
                }

                // The flag is true only when last_page is 0. The list holds only this response's
                // items, not the whole stored table.
                return@withContext (responseData.data.last_page == 0) to responseData.data.data
            }
        }

    override suspend fun loadMessageDetail(fragment: BaseTabFragment, messageId: String): WebContentData? =
        fragment.run {
            val baseUrl = fetchCallUrl(urlType = "php")
            val it = Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(baseUrl ?: fetchCallUrl())
                .build()
                .create(NewMessageService::class.java).getMessageDetailNew(messageId)
                .awaitFlashResponse()
            // A null response deletes the stored row for messageId before returning null.
            if (it == null) {
                withContext(Dispatchers.IO) {
                    getFlashAppDatabase().messageDao().deleteByid(messageId)
                }
                return@run null
            }
            // A response with null data returns null without writing anything.
            val messageData = it.data ?: return@run null
            withContext(Dispatchers.IO) {
                // Opening a detail stores it as read ("1"), with top_state 0 and update_state "0",
                // and a null push_time becomes "".
                getFlashAppDatabase().messageDao().insertSingle(messageData.run {
                    MessageTableItem("1", msg_id, title, (push_time ?: ""), 0, category, "0")
                })
            }

            return@run messageData.run {
                // A missing category becomes "0" here, whereas list storage uses "".
                WebContentData(read_state, msg_id, title, push_time, content, next_msg_id, must_submit, top_text, foot_text, category ?: "0")
            }
        }

    /**
     * This reads only the database and returns null when the query does.
     */
    override suspend fun loadMessageDb(queryCondition: String): List<MessageListData>? = withContext(Dispatchers.IO) {
        getFlashAppDatabase().messageDao().queryByCondition(queryCondition)?.map {
            MessageListData(it.read_state, it.msg_id, it.title, it.push_time, it.top_state, it.category, it.update_state)
        }
    }
}
