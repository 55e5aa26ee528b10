/*
 * Holds one staff member's award and penalty figures as a data class: daily and monthly amounts,
 * item counts, and show flags that decide which parts are displayed. Most fields are read-only
 * vals. The last three are vars, so they can be set after construction. A few of the show flags
 * have default values.
 */
package com.velmebex.express.award.data

/**
 * bool_display, recommend_show, month_recommend_show and personal_keeper_show have defaults but
 * sit between required parameters, so a Kotlin caller can omit them only by passing the later
 * arguments by name. right_note is nullable but still required. The generated equals and hashCode
 * read the current values of the three vars, so changing one of them changes both equality and
 * hash.
 */
data class PersonageAwardPunishInfoData(
                                        //截件超时奖惩金额
                                        val today_finance: Int,
                                        //奖惩本月总收入
                                        val month_finance: Int,
                                        //截件超时件数
                                        val pick_delivery_count: Int,
                                        //妥投时效提醒开始区间值
                                        val abnormal_count: Int,
                                        //妥投时效板块是否展示 1至天 2至月 3都不展示
                                        val bool_show: String,
                                        //妥投时效板块是否展示
                                        val bool_display: Boolean = true,
                                        //调度收入类型 1多备赔付 2新员工调度资质赔付 3调度补贴
                                        val type: Int,
                                        //收取货物登记补贴金额

                                        val today_keeper_finance: Int,
                                        val month_keeper_finance: Int,
                                        //今日注册件数
                                        val today_keeper_count: Int,
                                        //本月注册件数
                                        val month_keeper_count: Int,
                                        //是否显示个人赠送补贴 1 展示 0 不展示
                                        val recommend_show: Int = 0,
                                        //个人赠送补贴金额
                                        val today_recommend_finance: Int,
                                        val today_personal_finance: Int,
                                        val month_personal_keeper_count: Int,
                                        val icon_finance: String,
                                        val month_recommend_finance: String,
                                        //是否显示本月个人赠送补贴 1 展示 0 不展示
                                        val month_recommend_show: Int = 0,
                                        //是否显示本月收货激励 1 展示 0 不展示
                                        val personal_keeper_show: Int = 0,
                                       var month_keeper_incentive:Int,//本月收货激励
                                       var yesterday_keeper_finance:Int,//昨日收货激励
                                       var right_note:String?

)
