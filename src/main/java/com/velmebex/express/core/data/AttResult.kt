package com.velmebex.express.core.data

/**
 * Outcome of an attendance call (see toResult / toAttResult): Success when the body's code is 1,
 * Fail with the body (or the parsed error body, possibly null) otherwise, Error for a transport
 * or parse failure.
 */
sealed class AttResult<out T> {
    data class Success<T>(val data: T) : AttResult<T>()

    data class Fail<T>(val data: T?) : AttResult<T>()

    data class Error(val exception: Throwable) : AttResult<Nothing>()
}
