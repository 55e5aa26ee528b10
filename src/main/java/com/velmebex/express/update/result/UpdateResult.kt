/*
 * Wraps an update outcome as Success or Fail, each carrying data, or Error carrying a Throwable;
 * toString prints the variant name with its payload in brackets.
 */
package com.velmebex.express.update.result

sealed class UpdateResult<out T> {
    data class Success<out T>(val data: T) : UpdateResult<T>()
    data class Error(val exception: Throwable) : UpdateResult<Nothing>()
    data class Fail<out T>(val data: T) : UpdateResult<T>()


    override fun toString(): String {
        return when (this) {
            is Success<*> -> "Success[data=$data]"
            is Error -> "Error[exception=$exception]"
            is Fail<*> -> "Fail[data=$data]"
        }
    }
}
