/*
 * Data holder for one message's web content, with must_submit the only mutable field; top_text and
 * foot_text default to empty.
 */
package com.velmebex.message.data

data class WebContentData(val read_state: String, val msg_id: String,
                          val title: String, val push_time: String?,
                          val content: String, val next_msg_id: String,
                          var must_submit:Int, val top_text: String = "",
                          val foot_text: String = "",val category:String)
