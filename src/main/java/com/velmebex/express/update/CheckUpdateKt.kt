/*
 * Asks a remote update service through Retrofit whether a newer build exists, or which builds are
 * listed, and turns the reply into an alert, a toast, a list dialog or a returned value. Each
 * public entry point shows a LoadingDialog, reads "pgyer.app_key" from the manifest meta-data,
 * builds a fresh service at the "update" base URL and passes the call to requestUpdate.
 * requestUpdate waits on awaitBody, lets a matching error-code handler recover once, and maps the
 * outcome to an UpdateResult whose Success needs reply code 1. Because requestUpdate catches every
 * Throwable, it returns rather than throws, so the dismiss after it is reached.
 */
package com.velmebex.express.update

import android.content.pm.PackageManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.velmebex.core.app.AppContext
import com.velmebex.core.app.ExpressApplication
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.download.ApkUpdateCallback
import com.velmebex.core.download.DownloadTask
import com.velmebex.core.net.NetWorkService
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.ResponseData
import com.velmebex.core.netx.Result
import com.velmebex.core.netx.call.FlashErrorResponse
import com.velmebex.core.util.device.DeviceUtils
import com.velmebex.express.update.result.UpdateResult
import com.velmebex.express.view.UpdateListDialog
import com.velmebex.widget.dialog.LoadingDialog
import com.google.gson.Gson
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import org.jetbrains.anko.alert
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 检查更新
 * @param forceUpdate Boolean 为 true 时更新提示不显示取消按钮
 */
suspend fun <T : AppCompatActivity> T.checkUpdate(forceUpdate: Boolean = false) {
    val dialog = LoadingDialog(this)
    dialog.show()

    //获取appkey
    val appKey = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            .metaData.getString("pgyer.app_key")!!
    // The installed version is sent so the service can answer relative to it, and it is read again
    // below for the local comparison.
    val bulidVersion = DeviceUtils.getVersion()
    val call = Retrofit.Builder().client(OKHttpWrapper.getClientInstance())
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(fetchCallUrl(urlType = "update")).build()
            .create(PygerUpdateService::class.java).checkUpdate(mapOf(
            "_api_key" to "YOUR_PGYER_API_KEY"
            , "appKey" to appKey
            , "buildVersion" to bulidVersion
    ))
    val result = NetWorkService.requestUpdate(call)
    dialog.dismiss()
    // requestUpdate reports every reply whose code is not 1 as Fail, so this block sees those
    // replies and parsed error bodies; an Error result or a null data field shows nothing.
    result.onFail { response ->
        response?.data?.apply {
            // Versions compare part by part as numbers (4.4.10 is newer than 4.4.8), not as text.
            val parts = { version: String? -> version.orEmpty().split(".").map { it.toIntOrNull() ?: 0 } }
            val (new, old) = parts(buildVersion) to parts(DeviceUtils.getVersion())
            // Shorter lists are padded with 0: "4.5" against "4.5.0" gives only zero compares,
            // firstOrNull is null and newer is false; a part such as "1a" counts as 0.
            val newer = (0 until maxOf(new.size, old.size)).map { new.getOrElse(it) { 0 }.compareTo(old.getOrElse(it) { 0 }) }.firstOrNull { it != 0 } == 1
            // A null buildVersion would parse as [0], so it is rejected here and falls through to
            // the up-to-date toast.
            if (buildVersion != null && newer) {
                //更新弹出提示
                alert {
                    title = "发现更新"
                    message = "更新内容:$buildUpdateDescription"
                    positiveButton("立即更新") {
                        // The task and its callback use the application's top activity rather than
                        // this receiver, and the download is stored as "flash_express.apk".
                        DownloadTask(ExpressApplication.instance().mTopActivity, ApkUpdateCallback(ExpressApplication.instance().mTopActivity))
                                .execute(downloadURL, "flash_express.apk")
                    }
                    // With forceUpdate true the alert carries only the update button.
                    if (!forceUpdate) {
                        negativeButton("取消") {
                        }
                    }
                }.show()
            } else {
                Toast.makeText(this@checkUpdate, "已经是最新版本", Toast.LENGTH_SHORT).apply { show() }
            }
        }
    }
}

/**
 * Runs the same request as checkUpdate but shows no result UI, leaving the decision to the caller.
 */
suspend fun <T : AppCompatActivity> T.checkUpdateWithResponse(): CheckResponse? {
    val dialog = LoadingDialog(this)
    dialog.show()

    //获取appkey
    val appKey = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            .metaData.getString("pgyer.app_key")!!
    val bulidVersion = DeviceUtils.getVersion()
    val call = Retrofit.Builder().client(OKHttpWrapper.getClientInstance())
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(fetchCallUrl(urlType = "update")).build()
            .create(PygerUpdateService::class.java).checkUpdate(mapOf(
            "_api_key" to "YOUR_PGYER_API_KEY"
            , "appKey" to appKey
            , "buildVersion" to bulidVersion
    ))
    val result = NetWorkService.requestUpdate(call)
    dialog.dismiss()
    // Assigned from the onSuccess or onFail callback; it stays null for an Error result or a reply
    // without data.
    var checkResponse: CheckResponse? = null
    result.onSuccess {
        checkResponse = it?.data
    }.onFail {
        checkResponse = it?.data
    }
    return checkResponse
}

/**
 * 获取所有 APP内测列表
 */
suspend fun <T: AppCompatActivity> getUpdateList(context: T)  {
    val dialog = LoadingDialog(context)
    dialog.show()
    //获取appkey
    val appKey = context.packageManager.getApplicationInfo(context.packageName,
            PackageManager.GET_META_DATA)
            .metaData.getString("pgyer.app_key")!!
    val call = Retrofit.Builder().client(OKHttpWrapper.getClientInstance())
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(fetchCallUrl(urlType = "update")).build()
            .create(PygerUpdateService::class.java).getUpdateList(mapOf(
                    "_api_key" to "YOUR_PGYER_API_KEY"
                    , "appKey" to appKey))

    val result=  NetWorkService.requestUpdate(call)
    dialog.dismiss()
    // As in checkUpdate, the list is read from a reply that requestUpdate classed as Fail, that
    // is, one whose code is not 1.
    result.onFail { response ->
        response?.data?.let { updateList ->
            val updateListDialog = UpdateListDialog(context)
            updateListDialog.show()
            // The dialog is shown before its data is set.
            updateListDialog.updateData(updateList.list)
        }
    }
}

/**
 * 执行请求；业务错误交给对应错误码的 [com.velmebex.core.net.SpecifiedNetHandler] 处理，
 * 处理成功后重试一次。返回 code 为 1 时视为成功
 */
private suspend fun <T : ResponseData<*>> NetWorkService.requestUpdate(call: Call<T>): UpdateResult<T> {
    // Business errors arrive as FlashErrorResponse, and transport or other failures as IOException
    // or any other Throwable; each becomes Success, Fail or Error.
    val result: Result<T, ResponseData<Any?>?> = try {
        Result.Success(call.awaitBody())
    } catch (e: FlashErrorResponse) {
        val handlers = AppContext.appConfig().specifiedCodeHandlers()
        if (handlers.isEmpty()) {
            // With no handlers registered, the error body is passed on unchanged as Fail.
            Result.Fail(e.data as? ResponseData<Any?>)
        } else {
            val code = (e.data as? ResponseData<*>)?.code
            // Only the first handler whose handleCode equals the reply code is used; later
            // handlers with the same code are ignored.
            val handler = code?.let { errorCode -> handlers.firstOrNull { it.handleCode == errorCode } }
            // The comparison with true means any other return from handle leaves the error as Fail
            // without a retry.
            if (code != null && handler != null && handler.handle(code, (e.data as? ResponseData<*>)?.message, call.request()) == true) {
                try {
                    // A Retrofit Call can be executed only once, so the retry runs on a clone; a
                    // second failure is reported directly, with no further handler lookup.
                    Result.Success(call.clone().awaitBody())
                } catch (retryError: FlashErrorResponse) {
                    Result.Fail(retryError.data as? ResponseData<Any?>)
                } catch (retryError: IOException) {
                    Result.Error(retryError)
                } catch (retryError: Throwable) {
                    Result.Error(retryError)
                }
            } else {
                Result.Fail(e.data as? ResponseData<Any?>)
            }
        }
    } catch (e: IOException) {
        Result.Error(e)
    } catch (e: Throwable) {
        Result.Error(e)
    }
    // A transport-level success still needs code 1: a body with code 0 becomes UpdateResult.Fail
    // carrying that body.
    return when (result) {
        is Result.Success -> if (result.data.code == 1) UpdateResult.Success(result.data) else UpdateResult.Fail(result.data)
        is Result.Fail -> UpdateResult.Fail(result.data as T)
        is Result.Error -> UpdateResult.Error(result.exception)
    }
}

/**
 * 异步执行请求并挂起直到返回结果
 */
private suspend fun <T> Call<T>.awaitBody(): T = suspendCoroutine { continuation ->
    enqueue(object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) {
            // The coroutine resumes exactly once, through the body, an exception, or onFailure.
            val body = response.body()
            if (response.isSuccessful && body != null) {
                continuation.resume(body)
            } else {
                // A non-2xx reply's business error body (code, message) goes on as FlashErrorResponse for the
                // error-code handlers; a missing or unreadable body stays an HttpException.
                val error = if (response.isSuccessful) null else runCatching { Gson().fromJson(response.errorBody()?.string(), ResponseData::class.java) }.getOrNull()
                continuation.resumeWithException(if (error != null) FlashErrorResponse(error) else HttpException(response))
            }
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
            // Connection failures usually come here as IOException and are turned into
            // Result.Error by requestUpdate.
            continuation.resumeWithException(t)
        }
    })
}
