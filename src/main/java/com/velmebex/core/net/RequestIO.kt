/*
 * Stores OkHttp requests as JSON files in a private app directory and loads them back for replay.
 * serializeRequest captures the body text and writes one file per request under a fresh
 * millisecond id, which it returns; deSerializeRequests loads the files for one id or for all,
 * sorted by name, each tagged with its own file.
 */
package com.velmebex.core.net

import android.content.Context
import android.text.TextUtils
import com.velmebex.core.app.AppContext
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer
import com.google.gson.reflect.TypeToken
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.lang.reflect.Method
import okhttp3.Request
import okio.Buffer

class RequestIO {

    fun serializeRequest(request: Request): String {
        val requestBody = request.body()
        var bodyData: BodyData? = null
        // Only a body reporting a positive length is copied into a Buffer and decoded as UTF-8;
        // any other leaves bodyData null.
        requestBody?.takeIf {
            it.contentLength() > 0
        }?.let {
            Buffer().apply {
                it.writeTo(this)
                bodyData = BodyData(it.contentType()!!.toString(), this.readByteString().utf8())
            }
        }

        // Method values are written as their name only
        val gsonBuilder = GsonBuilder()
        gsonBuilder.registerTypeAdapter(object : TypeToken<Method>(){}.type, JsonSerializer<Method> { src, typeOfSrc, context ->
            JsonPrimitive(src?.name ?: "")
        })
        val gson = gsonBuilder.create()

        // Gson's default output is compact and single-line, which deSerializeRequests relies on by
        // reading one line.
        val entity = gson.toJson(OfflineRequestData(request, bodyData, null))
        // The id starts at the current time in milliseconds, is advanced past ids already in use,
        // and doubles as the file name stem.
        var requestMillis = System.currentTimeMillis()
        // For example, if T.request already exists, T+1 is tried next, so two saves in one
        // millisecond get distinct ids.
        while (!File(requestDir(), "$requestMillis.request").createNewFile()) requestMillis++
        val requestId = requestMillis.toString()
        val file = requestDir().toString() + File.separator + requestId + ".request"
        // The file was created empty above, and FileWriter writes into it from the start.
        BufferedWriter(FileWriter(file)).use {
            it.write(entity)
        }
        return requestId
    }

    fun deSerializeRequests(requestId: String?): List<OfflineRequestData>? {
        // A null or empty id selects every .request file; otherwise names match by prefix, so id
        // 17 also matches 170.request.
        val childFiles = if (TextUtils.isEmpty(requestId)) {
            requestDir().listFiles { file -> file.name.endsWith(".request") }
        } else {
            requestDir().listFiles { file -> file.name.endsWith(".request") && file.name.startsWith(requestId!!) }
        }
        // Null when nothing matches; equal-length numeric names make the path sort chronological.
        return (childFiles ?: arrayOf()).takeIf { it.isNotEmpty() }?.apply {
            sort()
        }?.let { files ->
            val requests = ArrayList<OfflineRequestData>()

            files.forEach { requestFile ->
                BufferedReader(FileReader(requestFile)).use {
                    val jsonData = it.readLine()
                    // Class values are always read back as String::class.java
                    val gsonBuilder = GsonBuilder()
                    gsonBuilder.registerTypeAdapter(object : TypeToken<Class<*>>(){}.type, JsonDeserializer<Class<*>> { class1, class2, class3 -> String::class.java })
                    val gson = gsonBuilder.create()
                    // The source file is attached so OfflineRequestProcessor can delete it after a
                    // successful replay.
                    requests.add(gson.fromJson(jsonData, OfflineRequestData::class.java).apply { this.file = requestFile })
                }
            }

            return requests
        }

    }

    /**
     * getDir creates the directory when absent, so callers can create files in it directly.
     */
    private fun requestDir(): File =
        AppContext.applicationContext().getDir("offline_requests", Context.MODE_PRIVATE)

    companion object {
        private var INSTANCE: RequestIO? = null

        fun instance(): RequestIO {
            if (INSTANCE == null) {
                INSTANCE = RequestIO()
            }
            return INSTANCE!!
        }
    }

}
