/*
 * Task states; reDoTask reports STATUS_FAIL when processTask throws an Exception.
 */
package com.velmebex.express.async.task

enum class TaskStatus {
    STATUS_PROCESSING,
    STATUS_WAITING,
    STATUS_SUCCESS,
    STATUS_FAIL
}
