/*
 * Bundle or intent keys for the task id and the chosen tag.
 */
package com.velmebex.constants

class TaskConstants {

    companion object {


        /**
         * 任务id参数
         */
        const val TASK_ID_KEY = "task_id"

        const val CHOOSE_TAG_KEY = "chooseTag"
    }
}
