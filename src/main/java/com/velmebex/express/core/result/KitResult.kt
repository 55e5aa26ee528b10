package com.velmebex.express.core.result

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
      is Fail -> "Fail[data=@data]"
    }
  }
}
