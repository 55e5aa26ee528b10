/*
 * Thin repository that hands every configuration request straight to the injected
 * ConfigurationDataSource and returns its Result unchanged, with no mapping or caching.
 */
package com.velmebex.express.configuration

import com.velmebex.core.net.RequestData
import com.velmebex.core.net.ResponseData
import com.velmebex.core.netx.Result
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.configuration.data.ResourceData

class ConfigurationRepository(private val dataSource: ConfigurationDataSource) {

    /**
     * subType defaults to type, so a caller with a single category can pass only type; for
     * example, getMarkConfigListFromJson(json, 3) forwards subType 3.
     */
    suspend fun getMarkConfigListFromJson(json: String, type: Int, subType: Int = type): Result<List<ConfigItem>, Throwable> = dataSource.getMarkConfigListFromJson(json, type, subType)

    /**
     *  取件拒绝原因列表
     */
    suspend fun getRejectCategory(): Result<List<ConfigItem>, Throwable> = dataSource.getRejectCategory()

    /**
     * 资源数据获取
     */
    suspend fun getResource(resVersion: Int, params: Map<String, String> = RequestData().convertToMap()): Result<ResponseData<ResourceData>, ResponseData<Any>> = dataSource.getResource(resVersion, params)

}
