/*
 * Shows one message in a web view fragment and picks its id from the launch intent. A push
 * payload's message_id overrides the plain extra and gives a titled view with a back button; other
 * launches get unread prompts with finish and next labels.
 */
package com.velmebex.message.ui

import android.os.Build
import android.os.Bundle
import android.view.View
import com.velmebex.core.activity.BaseActivity
import com.velmebex.core.fragment.BaseTabFragment
import com.velmebex.message.R
import com.velmebex.message.ui.web.MessageWebViewFragment

/**
 * 这里是PopDialog的显示的界面 这些获取数据的逻辑在Fragment里面去体现
 */
class DialogMessageActivity : BaseActivity() {

    companion object {

        //从页面去带的消息id的key
        const val EXTRA_MESSAGE_ID = "message_id_key"

        /**
         * 取当前message_id 是否存在最后一条数据（判断未读消息的逻辑判断）
         */
        const val EXTRA_MESSAGE_LAST_EXIST = "message_last_exist"
    }

    /**
     * 当前正在显示这message id
     */
    private lateinit var messageId: String

    /**
     * True only when a bizparam bundle carries a message_id.
     */
    private var messageFromPush: Boolean = false
    /**
     * 从上一页带的消息id或自动获取
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // A missing extra gives an empty id, so the lateinit field is always set.
        messageId = intent.getStringExtra(EXTRA_MESSAGE_ID)?:""

        //如果是来自push
        val bizParamData = intent.extras?.getBundle("bizparam")
        bizParamData?.let {
            // A bizparam bundle without message_id leaves the extra's id and the non-push mode
            // unchanged.
            it.getString("message_id")?.let {
                messageFromPush = true
                messageId = it
            }
        }
        // Both fields are set before this call, so setRootFragment sees them if it runs during
        // base creation.
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR//白色背景用黑色图标
    }

    override fun setRootFragment(): BaseTabFragment? {
        val fragment = MessageWebViewFragment()
        fragment.withTitleBack = messageFromPush
        fragment.zoomable = true
        fragment.messageId = messageId
        val titleText = getString(if (messageFromPush) R.string.messageTitle else R.string.unread_tips)
        fragment.titleText = titleText
        // Only non-push launches get finish and next labels, for stepping through unread messages.
        if (!messageFromPush){
            val finishText = getString(R.string.all_read_tips)
            val nextText = getString(R.string.next_tips)
            fragment.finishReadingInterface(finishText,nextText)
        }
        return fragment
    }
}
