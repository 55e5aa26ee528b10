/*
 * Declares suspend calls that load a page of message list data, message list data for a message
 * type, and the web content for one message id; each result may be null.
 */
package com.velmebex.message.repository

import com.velmebex.core.fragment.BaseTabFragment
import com.velmebex.message.data.MessageListData
import com.velmebex.message.data.WebContentData

interface MessageRepository {
    suspend fun loadMessageList(context: BaseTabFragment, page: Int): Pair<Boolean, List<MessageListData>>?

    suspend fun loadMessageDb(msgType: String): List<MessageListData>?

    suspend fun loadMessageDetail(baseFragment: BaseTabFragment, msgId: String): WebContentData?
}
