/*
 * Gathers string constants, grouped by the section comments into task, scan, delivery, pickup,
 * print, dial, contact and sync areas, that can serve as analytics event names or parameter keys.
 * Each is a plain String, so any of them fits the key argument of Analytics.report.
 */
package com.velmebex.analytics2

class AnalyticsEvents {

    /**
     * Keeping the constants in a companion object lets them be read as AnalyticsEvents.NAME with
     * no instance.
     */
    companion object {

        /**
         * 任务订单
         */
        // 领取任务
        const val TASK_ORDER = "task_order"
        const val TASK_ORDER_START_TIME = "task_order_start_time" // 开始时间
        const val TASK_ORDER_END_TIME = "task_order_end_time" // 结束时间
        const val TASK_ORDER_COUNT = "task_order_count" // 任务总数
        const val TASK_ORDER_STAFF_INFO = "task_order_staff_info" // 任务工号
        const val TASK_ORDER_DETAIL = "task_order_detail" // 任务详情

        /**
         * 扫描
         */
        // 扫描成功
        const val SCAN_SUCCESS = "scan_success"
        // 扫描详情
        const val SCAN_DETAIL = "scan_detail"
        // 扫描超时
        const val SCAN_TIMEOUT = "scan_timeout"
        const val SCAN_TO_INPUT = "scan_to_input"

        /**
         * 派件相关
         */
        // 成功完成派送大件订单
        const val SUCCESS_DELIVERY_BIG = "success_delivery_big"
        // 成功完成配送任务
        const val SUCCESS_DELIVERY_TASK = "success_delivery_task"
        // 派件短信
        const val DELIVERY_SMS = "delivery_sms"

        /**
         * 揽件统计
         */
        // 揽件短信
        const val PICK_SMS = "pick_sms"

        /**
         * 打印统计
         */
        const val PRINT_PARCEL = "print_parcel"
        const val PRINT_RETURN = "print_return"

        /**
        * 统计开始时间
        */
        const val START_TIME = "start_time"
        // 来源类型
        const val START_TIME_ORIGIN = "start_time_origin"
        // 使用短信模版
        const val SMS_TEMPLATE = "sms_template"
        // 未使用短信模版
        const val SMS_NO_TEMPLATE = "sms_no_template"

        /**
         * Each value here is the literal string that gets reported, so renaming a constant is
         * harmless, but changing its value makes new reports differ from those already sent.
         */
        const val RETURN_TYPE = "return_type"
        const val TYPE_T5 = "T5"
        const val TYPE_T6 = "T6"
        /**
         * The TYPE_ prefix also lets this name start with digits, which a Kotlin identifier cannot
         * do on its own.
         */
        const val TYPE_711 = "711"
        const val TYPE_FH = "FH"


        const val KA_PICK = "ka_pick"
        // 卖带材
        const val SELL_MATERIAL = "sell_material"

        /**
         * 呼号统计
         */
        // 呼号-系统拨号
        const val DIAL_SYSTEM = "dial_system"
        // 呼号-任务电话
        const val DIAL_TASK = "dial_task"
        // 呼号-悬浮按钮
        const val DIAL_HOVER = "dial_hover"

        // 读取联系人失败
        const val READ_CONTACT_FAIL = "read_contact_fail"

        const val CONTACT_NOT_WRITE = "contact_not_write"
        // 同步时间
        const val SYNCHRONIZE_TIME = "synchronize_time"
        // 同步状态
        const val SYNCHRONIZE_STATE = "synchronize_state"
        const val SYNCHRONIZE_HOST = "synchronize_host"
        const val SYNCHRONIZE_IS_NULL = "synchronize_is_null"
    }

}
