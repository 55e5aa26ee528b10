/*
 * Numeric result codes that code can compare against to single out specific failures, such as a
 * cancelled or missing task, a wrong or unknown waybill, a waybill already in the task, or a
 * weight check. Each constant is named after its own value, so the name says nothing; the comment
 * above each one gives its meaning.
 */
package com.velmebex.constants

class ResultCodes {

    /**
     * The constants are not in numeric order, so search by value rather than scanning for a
     * neighbour.
     */
    companion object {
        /**
         * code=1
         */
        const val CODE_1 = 1


        /**
         * 航空运输的重量需小于数量单号的预期重量
         */
        const val CODE_100112 = 100112

        /**
         * 室内重量是系统重量的2倍
         */
        const val CODE_101205 = 101205

        /**
         * 任务已取消，请刷新列表重新接收任务
         */
        const val CODE_101804 = 101804

        /**
         * 当前任务类型不存在，请确认
         */
        const val CODE_101602 = 101602

        /**
         * 不能转录非当前网点运单
         */
        const val CODE_100296 = 100296

        /**
         * 任务撤销或不存在
         */
        const val CODE_101801 = 101801

        /**
         * 运单类型不允许操作
         */
        const val CODE_101844 = 101844

        /**
         * 运单已作废，不需要操作在途标记
         */
        const val CODE_101863 = 101863

        /**
         * 未到所在仓库
         */
        const val CODE_101861 = 101861

        /**
         * 运单号与快件信息号不符合，请确认输入
         */
        const val CODE_101208 = 101208

        /**
         * 运单已存在于该上件任务
         */
        const val CODE_101207 = 101207

        /**
         * 此运单已添加进任务
         */
        const val CODE_101209 = 101209

        /**
         * 待揽件，不允许扫描
         */
        const val CODE_101212 = 101212

        /**
         * 当前任务类型不存在
         */
        const val CODE_101201 = 101201

        /**
         * 运单不存在
         */
        const val CODE_101405 = 101405

    }
}
