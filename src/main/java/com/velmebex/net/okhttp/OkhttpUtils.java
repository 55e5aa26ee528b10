/*
 * Final class whose private constructor keeps other code from creating instances.
 */
package com.velmebex.net.okhttp;

public final class OkhttpUtils {

	private OkhttpUtils() {
		// 防止实例化
	}
}
