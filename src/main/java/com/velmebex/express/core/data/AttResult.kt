package com.velmebex.express.core.data

/**
 * Outcome of an attendance / odometer request: Success carries the body whose code is 1, Fail the
 * body of any other code (or of an error response, which may be missing), Error the exception of a
 * request that did not complete.
 */
sealed class AttResult<out T> {
    data class Success<out T>(val data: T) : AttResult<T>()

    /** The data sources build it from an error body that may be null; it is read back as T. */
    class Fail<out T>(data: T?) : AttResult<T>() {
        @Suppress("UNCHECKED_CAST")
        val data: T = data as T

        override fun toString(): String = "Fail[data=$data]"
    }

    data class Error(val exception: Throwable) : AttResult<Nothing>()
}
