/*
 * Holds liveness-detection settings for the whole process and runs the token check that must pass
 * before the detection screen can open. initToken stores the token, can redirect releaseUrl, and
 * queues a TokenCheckTask on a single-thread executor. That task calls validateToken, which POSTs
 * the token as a form field and stores any returned data.signature in validToken. start then waits
 * on the TokenTask and opens LivenessActivity only if the check resolved to 1. Builder copies its
 * settings into this object's fields, and getServerToken fetches a token from a separate endpoint,
 * showing toasts when it fails.
 */
package com.velmebex.livedetect.net

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import com.velmebex.ai.face.tflite.NativeUtil
import com.velmebex.livedetect.view.DetectAction
import com.velmebex.livedetect.view.FaceVerifyView
import com.velmebex.livedetect.view.LivenessActivity
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import org.jetbrains.anko.runOnUiThread
import org.json.JSONException
import org.json.JSONObject

object DetectClient {
    private const val TAG = "DetectClient"
    /**
     * Token most recently given to initToken; validateToken sends it, and it stays null until
     * initToken runs.
     */
    private var token: String? = null
    /**
     * Set either by validateToken to the server's signature or by initSdk straight to the token it
     * receives.
     */
    var validToken: String? = null
        private set

    /**
     * Handle to the latest check queued by initToken; each call replaces it, and start reads it.
     */
    private var currentTask : TokenTask? = null
    private const val CONNECT_TIMEOUT_MS = 30_000
    private const val READ_TIMEOUT_MS = 30_000


    var mLogEnable: Boolean = false
        private set

    private var baseUrl: String = "https://console-api.liveness.example"
    internal var releaseUrl: String =  "${baseUrl}/open/sdk_auth/start"

    /**
     * A single thread, so checks queued by repeated initToken calls run one after another and
     * never overlap.
     */
    private val executor = Executors.newSingleThreadExecutor()


    /**
     * Lets TokenCheckTask deliver its callback on the main thread.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())


    var mActionList: List<DetectAction> = ArrayList()
        private set
    var mTimeout: Long = -1
        private set

    var mIsShuffle: Boolean = true
        private set
    var mResultCallBack: FaceVerifyView.VerifyResultListener? = null
        private set



    /**
     * Blocks until the queued check finishes, because getState calls FutureTask.get. It throws if
     * initToken was never called or if the check ended with anything other than 1.
     */
    fun start(context: Context, resultCallBack: FaceVerifyView.VerifyResultListener) {
        if (currentTask == null || currentTask?.getState() != 1 ) throw RuntimeException("initToken must called before start")
        mResultCallBack = resultCallBack
        val intent = Intent(context, LivenessActivity::class.java)
        // Required so the activity can be started from a Context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
    /**
     * Does blocking network I/O on the calling thread. It POSTs detectParams URL-encoded as the
     * code field and returns result.token when status contains "OK". A status without "OK" toasts
     * error.message, and an IOException toasts the network-error string. A non-200 response or bad
     * JSON returns null with no toast.
     */
    fun getServerToken(context: Context, detectParams :String):String?{
        var token :String? = null
        var conn: HttpURLConnection? = null
        try {
            val content = "code=" + URLEncoder.encode(detectParams, "UTF-8")
            var url = URL("https://iai.demo-server.example/v1/demo/dev-server")
            val connection = url.openConnection() as HttpURLConnection
            conn = connection
            connection.apply {
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                doOutput = true
                doInput = true
                useCaches = false
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                setRequestProperty("Connection", "Keep-Alive")
                setRequestProperty("Charset", "UTF-8")
            }
            connection.connect()



            // writeBytes keeps only the low byte of each char, which is enough here because
            // URLEncoder output is ASCII. Closing the stream ends the body before responseCode is
            // read.
            DataOutputStream(connection.outputStream).apply {
                writeBytes(content)
                flush()
                close()
            }
            val status = connection.responseCode
            if (HttpURLConnection.HTTP_OK == status) {
                val sb = StringBuffer()
                BufferedReader(InputStreamReader(connection.inputStream, "UTF-8")).apply {
                    // readLine strips line terminators, so each line is re-appended with "\n";
                    // JSON parsing is unaffected.
                    var line: String?
                    do{
                        line = readLine()
                        if (line!=null) {
                            sb.append(line).append("\n")
                        }
                    }while (line !=null )
                    close()
                }
                log("$url get token response $sb")
                val responseJson = JSONObject(sb.toString())
                val tokenStatus = responseJson.getString("status")
                // A substring test, so any status containing "OK" is accepted.
                if(tokenStatus.contains("OK")){
                    token = responseJson.getJSONObject("result").getString("token")
                }else
                    context.runOnUiThread(ErrorToastAction(context,responseJson))
            }
        } catch (e: IOException) {
            context.runOnUiThread(NetworkErrorToastAction(context))
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            conn?.disconnect()
        }
        return token
    }

    // Returns (1, signature) on success, (code, message) when the response has no signature and (-4, null) on a network failure.
    internal fun validateToken(): Pair<Int,String?>? {
        // Stays null for a non-200 status or for an error that is neither IO nor JSON-related.
        var ret: Pair<Int,String?>? = null
        var conn: HttpURLConnection? = null
        try {
            val url = releaseUrl
            val token = token
            val content ="token=" + URLEncoder.encode(token, "UTF-8")

            val connection: HttpURLConnection = URL(url).openConnection() as HttpURLConnection
            conn = connection



            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.doOutput = true
            connection.doInput = true
            connection.useCaches = false
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connection.setRequestProperty("Connection", "Keep-Alive")
            connection.setRequestProperty("Charset", "UTF-8")
            connection.connect()

            DataOutputStream(connection.outputStream).apply {
                writeBytes(content)
                flush()
                close()
            }
            if (HttpURLConnection.HTTP_OK == connection.responseCode) {
                val sb = StringBuffer()
                var line: String?
                val br = BufferedReader(InputStreamReader(connection.inputStream, "UTF-8"))
                do{
                    line = br.readLine()
                    if (line!=null) {
                        sb.append(line).append("\n")
                    }
                }while (line !=null )
                br.close()
                val responseJson = JSONObject(sb.toString())
                log("$url validate token $token response $sb")
                try {
                    // A missing data object or signature throws JSONException, which is turned
                    // into the response's code and message. If those keys are also missing, the
                    // second JSONException reaches the outer catch and null is returned.
                    val signature = responseJson.getJSONObject("data").getString("signature")
                    validToken = signature
                    ret = Pair(1,signature)
                }catch(ex :Exception){
                    if(ex is JSONException){
                        return  Pair(responseJson.getInt("code"), responseJson.getString("message"))
                    }else
                        ex.printStackTrace()
                }
            }
        } catch (e: IOException) {
            // TokenCheckTask passes -4 through unchanged as its network-failure status.
            return Pair(-4,null)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Runs on every path, including the early returns inside the catch blocks.
            conn?.disconnect()
        }
        return ret
    }


    /**
     * Writes at error level with = bars around the message, and only when logging was turned on
     * through Builder.
     */
    internal fun log(message:String){
       if (mLogEnable)
           Log.e(TAG,"==============   $message  ==============")
    }

    /**
     * Current epoch time in milliseconds as a decimal string.
     */
    fun getDetectParam() = System.currentTimeMillis().toString()


    /**
     * Stores the token as validToken with no server check. It reports 1, or -2 when
     * NativeUtil.word returns "-1", and calls the callback synchronously on the caller's thread.
     */
    fun initSdk(context: Context, token:String, initCallback: (Int) -> Unit){
        validToken = token
        var  result = 1
        if (NativeUtil.word(context) == "-1") {
            log("App is not authorized, please contact customer service center.")
            result = -2
        }
        initCallback(result)
    }

    /**
     * Returns at once; the check runs on the executor and posts its callback to the main thread. A
     * null or empty serverUrl keeps the current releaseUrl, so a URL set by an earlier call stays
     * in effect.
     */
    fun initToken(context: Context, token:String,serverUrl:String? =null,callback: ((Int) -> Unit)? = null): TokenTask {
        this.token = token
        if(!TextUtils.isEmpty(serverUrl))
            releaseUrl = "${serverUrl}/open/sdk_auth/start"
        val task = FutureTask(TokenCheckTask(context,this.token!!,callback))
        executor.execute(task)
        currentTask = TokenTask(task)
        return currentTask!!
    }
   /**
    * getState blocks the calling thread until TokenCheckTask.call returns and then gives its
    * status. The statuses are 1 for valid, -1 for server code 7, -3 for code 8, -4 for a network
    * failure and 0 for anything else.
    */
   class TokenTask(val task : FutureTask<Int>){

       fun getState(): Int = task.get()
   }

    /**
     * Values reach DetectClient only when build() runs, and build() returns the singleton itself.
     * Options left unset give timeout -1, logging off, shuffle on and an empty action list.
     */
    class Builder {
        private var timeout: Long = -1L
        private var logEnable: Boolean = false
        private var shuffle: Boolean = true
        private var actionList: List<DetectAction> = ArrayList()

        fun build(): DetectClient {
            mTimeout = timeout
            mLogEnable = logEnable
            mActionList = actionList
            mIsShuffle = shuffle
            return DetectClient
        }

        fun logEnable(enabled: Boolean): Builder {
            logEnable = enabled
            return this
        }

        fun setActionList(actionList: List<DetectAction>): Builder {
            this.actionList = actionList
            return this
        }

        fun setTimeout(timeout: Long): Builder {
            this.timeout = timeout
            return this
        }

        fun shuffle(isShuffle: Boolean): Builder {
            shuffle = isShuffle
            return this
        }


    }

}
