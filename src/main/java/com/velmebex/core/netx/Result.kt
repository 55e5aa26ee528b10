package com.velmebex.core.netx

/**
 * 请求结果 sealed，用于区分接口层状态码成功/失败与网络异常
 */
sealed class Result<out T, out F> {
    /**
     * 请求到达且请求语义成功（例如 HTTP 2xx）
     */
    data class Success<T>(val data: T) : Result<T, Nothing>()

    /**
     * 请求到达但请求语义失败（例如 HTTP 非 2xx）
     *
     * @param data 由错误响应体解析得到的数据
     */
    data class Fail<F>(val data: F?) : Result<Nothing, F>()

    /**
     * 网络异常：请求未到达或连接/传输层失败、非接口语义的本地调用异常等
     */
    data class Error(val exception: Throwable) : Result<Nothing, Nothing>()

    /**
     * Exhaustive over the three subclasses, so adding a subclass without a branch here fails to
     * compile.
     */
    override fun toString(): String = when (this) {
        is Success -> "Success[data=$data]"
        is Error -> "Error[exception=$exception]"
        is Fail -> "Fail[data=$data]"
    }
}
