/*
 * Performs the token check that initToken queues on DetectClient's executor. call runs
 * validateToken and maps the server code to a status: 1 for a signature, -1 for code 7, -3 for
 * code 8, -4 for a network failure, and 0 for anything else, including a null result. The status
 * is posted to the optional callback on the main thread and also returned for TokenTask.getState.
 */
package com.velmebex.livedetect.net

import android.content.Context
import com.velmebex.ai.face.tflite.NativeUtil
import java.util.concurrent.Callable

class TokenCheckTask(private val context :Context,private val token :String,private val callback : ((Int) -> Unit)?) : Callable<Int> {
    override fun call(): Int {
        var isCompleted = 0
        if (NativeUtil.word(context) == "-1") {
            DetectClient.log("App is not authorized, please contact customer service center.")
            isCompleted = -2
        }
        val pair = DetectClient.validateToken()
        when(pair?.first){
            7->{
                DetectClient.log("token ${DetectClient.releaseUrl} ${token} ${pair?.second}")
                isCompleted = -1
            }
            8->{
                DetectClient.log("token ${DetectClient.releaseUrl} ${token} ${pair?.second}")
                isCompleted = -3
            }
            -4 -> {
                isCompleted = -4
            }
            1->{
                DetectClient.log("Token valid success")
                isCompleted = 1
            }

            else->{
                isCompleted = 0
            }
        }
        callback?.let { DetectClient.mainHandler.post {
            it.invoke(isCompleted)
        } }
        return isCompleted
    }

}
