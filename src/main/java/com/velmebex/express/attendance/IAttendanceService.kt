/*
 * Abstracts the user data, message check and login navigation that attendance code needs;
 * AttendanceServiceImp implements it.
 */
package com.velmebex.express.attendance

import android.content.Context

interface IAttendanceService {//考勤服务

    /**
     * 检查是否有新消息
     * @param context
     */
    suspend fun checkMessageStatus(context: Context): Boolean

    //获取用户id
    fun getUserId(): Long

    //是否超过8小时
    fun isMoreThan8Hours(): Boolean?

    //是否允许外勤打卡
    fun isOutPunchAllowed(): Boolean

    //跳转登录页面
    fun toLogin(context: Context)

    fun isKit(): Boolean

}
