/*
 * Final class whose private constructor keeps other code from creating instances.
 */
package com.velmebex.net.retrofit;

public final class RetrofitUtils {

	private RetrofitUtils() {
		// 防止实例化
	}
}
