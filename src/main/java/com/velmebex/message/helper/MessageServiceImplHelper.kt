/*
 * Provides the app's single MessageRepository implementation. The class name is read from the
 * manifest meta-data, and the class is created by reflection when the repository is first used.
 */
package com.velmebex.message.helper

import android.content.Context
import android.content.pm.PackageManager
import android.text.TextUtils
import com.velmebex.core.app.AppContext
import com.velmebex.message.repository.MessageRepository

/**
 * 通过这里来获取MessageRepository对象 需要在app layer里面去注册
 */
object MessageServiceImplHelper {

    /**
     * The manifest meta-data name whose value must be the fully qualified class name of the
     * repository implementation.
     */
    private val CONFIG_KEY = "com.velmebex.message.CONFIG"

    /**
     * 懒加载获取链接MessageRepository来获取消息的唯一出口
     */
    val messageService: MessageRepository by lazy {
        // Runs only on the first access, and later reads reuse that instance.
        loadMessageService(AppContext.applicationContext())
    }

    internal fun loadMessageService(context: Context): MessageRepository {
        val applicationInfo = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        val serviceClassName = applicationInfo.metaData.getString(CONFIG_KEY)
        // A missing or empty entry fails right away with a message naming the required key.
        if (TextUtils.isEmpty(serviceClassName)){
            throw RuntimeException("meta data '$CONFIG_KEY' is required in AndroidManifest.xml")
        }
        // The named class must implement MessageRepository and have a public no-arg constructor.
        return Class.forName(serviceClassName!!).newInstance() as MessageRepository
    }
}
