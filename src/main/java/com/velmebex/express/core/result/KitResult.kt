package com.velmebex.express.core.result

import androidx.lifecycle.MutableLiveData

/**
 * A sealed class for modeling the result of network operations.
 */
sealed class KitResult<out R> {
  /**
   * Success state of [KitResult]
   */
  data class Success<out T>(val data: T) : KitResult<T>()

  /**
   * Fail state of [KitResult]
   */
  data class Fail<out F>(val data: F) : KitResult<F>()

  /**
   * Error state of [KitResult]
   */
  data class Error(val exception: Throwable) : KitResult<Nothing>()

  /**
   * The when is exhaustive over the sealed subclasses, so no else branch is needed.
   */
  override fun toString(): String {
    return when (this) {
      is Success<*> -> "Success[data=$data]"
      is Error -> "Error[exception=$exception]"
      is Fail -> "Fail[data=$data]"
    }
  }
}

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
