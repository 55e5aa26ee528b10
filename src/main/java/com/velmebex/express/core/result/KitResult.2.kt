package com.velmebex.express.core.result

import androidx.lifecycle.MutableLiveData

/**
 * 扩展属性：判断结果是否为成功
 * @return 成功则返回 true，否则 false
 */
val KitResult<*>.succeeded
    get() = this is KitResult.Success && data != null

/**
 * 扩展函数：如果成功则返回数据，否则返回默认值
 * @param T 数据类型
 * @param fallback 默认值
 * @return 成功数据或默认值
 */
fun <T> KitResult<out T>.successOr(fallback: T): T {
    // A Success whose data is null also returns fallback.
    return (this as? KitResult.Success<T>)?.data ?: fallback
}

/**
 * 扩展函数：如果成功则更新对应的 LiveData
 * @param T 数据类型
 * @param liveData 需要更新的 MutableLiveData
 */
fun <T> KitResult<out T>.updateOnSuccess(liveData: MutableLiveData<T>) {
    if (this is KitResult.Success<T>) {
        // Null data is still posted here, unlike succeeded.
        liveData.value = data
    }
}
