// The issue report's voice recorder, com.velmebex.express.issue.MediaRecordManager, which the
// first commit uses but does not contain. Written from its callers in ReportKitIssueFragment: it records the
// microphone with android.media.MediaRecorder into an .m4a file in the cache directory (the upload tells audio
// from video by that suffix) and plays it back with MediaPlayer. On a device it records; under Robolectric the
// framework's shadows stand in for the microphone and the speaker.
package com.velmebex.express.issue

import android.content.Context
import android.media.MediaPlayer
import android.media.MediaRecorder
import java.io.File

class MediaRecordManager {
    var mIsRecording = false
        private set
    var mIsPlaying = false
        private set
    /** The last finished recording, or null when there is none (or it was deleted). */
    var audioFilePath: String? = null
        private set

    private var recorder: MediaRecorder? = null
    private var player: MediaPlayer? = null
    private var recordingPath: String? = null
    private var startTime = 0L

    private var onRecording: ((Long) -> Unit)? = null
    private var onFailure: (() -> Unit)? = null
    private var onComplete: ((Long, Long) -> Unit)? = null
    private var onPlay: ((Boolean) -> Unit)? = null

    /** Called with the start time (ms) once the recorder runs. */
    fun setOnRecordingBlock(block: (Long) -> Unit) {
        onRecording = block
    }

    fun setOnFailureBlock(block: () -> Unit) {
        onFailure = block
    }

    /** Called with the start and end times (ms) of a finished recording. */
    fun setOnCompleteBlock(block: (Long, Long) -> Unit) {
        onComplete = block
    }

    /** Called with true when playback starts and false when it stops. */
    fun setOnPlayBlock(block: (Boolean) -> Unit) {
        onPlay = block
    }

    fun startRecord(context: Context) {
        val file = File(context.externalCacheDir ?: context.cacheDir, "kitAudio_${System.currentTimeMillis()}.m4a")
        try {
            val mediaRecorder = MediaRecorder()
            recorder = mediaRecorder
            mediaRecorder.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setOutputFile(file.path)
                prepare()
                start()
            }
        } catch (e: Exception) {
            releaseRecord()
            file.delete()
            onFailure?.invoke()
            return
        }
        recordingPath = file.path
        startTime = System.currentTimeMillis()
        mIsRecording = true
        onRecording?.invoke(startTime)
    }

    fun stopRecord() {
        if (!mIsRecording) return
        val end = System.currentTimeMillis()
        try {
            recorder?.stop()
        } catch (e: Exception) {
            // stop() throws when nothing was recorded: the file is unusable.
            releaseRecord()
            recordingPath?.let { File(it).delete() }
            recordingPath = null
            onFailure?.invoke()
            return
        }
        releaseRecord()
        audioFilePath = recordingPath
        recordingPath = null
        onComplete?.invoke(startTime, end)
    }

    /** The loudest level since the last call, 0 while not recording. */
    fun getMaxAmplitude(): Int = if (mIsRecording) recorder?.maxAmplitude ?: 0 else 0

    fun releaseRecord() {
        recorder?.release()
        recorder = null
        mIsRecording = false
    }

    fun play(context: Context) {
        val path = audioFilePath ?: return
        stopPlay()
        try {
            val mediaPlayer = MediaPlayer()
            player = mediaPlayer
            mediaPlayer.apply {
                setDataSource(context, android.net.Uri.fromFile(File(path)))
                setOnCompletionListener { stopPlay() }
                prepare()
                start()
            }
        } catch (e: Exception) {
            stopPlay()
            return
        }
        mIsPlaying = true
        onPlay?.invoke(true)
    }

    fun stopPlay() {
        player?.release()
        player = null
        if (mIsPlaying) {
            mIsPlaying = false
            onPlay?.invoke(false)
        }
    }

    /** Stops playback and deletes the recording. */
    fun releaseAudio() {
        stopPlay()
        audioFilePath?.let { File(it).delete() }
        audioFilePath = null
    }
}
