/*
 * Builds the screen for reporting an issue: the user picks a reason tag, writes a remark, attaches
 * photos and at most one video through a bottom popup, and may record an audio note, then submits
 * everything through ReportKitIssueViewModel. The shared list mSelectedPhotos backs the grid
 * adapter and is rebuilt from activity results, which the popup starts with request codes 256, 257
 * and 258 and the preview starts with 17. The compressed video path and the recorder's audio file
 * path sit beside that list and go into the upload along with it. judgeSubmit re-checks the submit
 * button after each change. onViewPrepared must build the adapter before the listeners use it and
 * register the observers before the order types are requested.
 */
package com.velmebex.express.issue

import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.PopupWindow

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager

import com.velmebex.core.app.ExpressApplication
import com.velmebex.core.net.ResponseData
import com.velmebex.express.bigbar.ImageDisplayActivity
import com.velmebex.express.common.vm.FlashResponseObserver
import com.velmebex.express.common.vm.ViewModelFactory
import com.velmebex.express.courier.R
import com.velmebex.express.driveout.getRealFilePath
import com.velmebex.express.issue.adapter.ImageGridAdapter
import com.velmebex.express.issue.adapter.ReasonTagAdapter
import com.velmebex.express.parcel.data.QuickKey
import com.velmebex.express.permission.PermissionFragment
import com.velmebex.express.permission.startRecordWithPermissionCheck
import com.velmebex.express.permission.toTakePhotoWithPermissionCheck
import com.velmebex.express.reportissue.ReportOrderType
import com.velmebex.express.reimbursement.imagepicker.GlideImageLoader
import com.velmebex.widget.dialog.LoadingDialog
import com.velmebex.widget.flowlayout.TagAdapter
import com.velmebex.widget.input.dp
import com.iceteck.silicompressorr.VideoCompress
import com.lzy.imagepicker.ImagePicker
import com.lzy.imagepicker.bean.ImageItem
import com.lzy.imagepicker.ui.ImageGridActivity

import com.velmebex.view.click.clickWithTrigger

import java.io.File
import java.lang.ref.SoftReference
import java.text.SimpleDateFormat
import java.util.Calendar

import kotlinx.android.synthetic.main.fragment_report_kit_issue.*

import org.jetbrains.anko.support.v4.alert
import org.jetbrains.anko.support.v4.toast

class ReportKitIssueFragment : PermissionFragment() {

    /**
     * Handler of the chosen reason tag; 0 means no tag is chosen, because onDisSelect resets it to
     * 0 and judgeSubmit only enables submit when it is non-zero.
     */
    internal var selectedHandler = 0
    private lateinit var mAdapter: ImageGridAdapter
    internal lateinit var mViewModel: ReportKitIssueViewModel
    private var orderTypes: List<ReportOrderType>? = null
    var loadingDialog: LoadingDialog? = null
    /**
     * Set only when compression succeeds, so submitting before that passes null for the video;
     * clearVideoFile deletes the file and resets this field.
     */
    var compressedVideoPath: String? = null //视频文件路径
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Held softly so togglePopup can reuse the same popup; once the reference is cleared,
     * togglePopup builds a new one.
     */
    private var popupWindow: SoftReference<PopupWindow>? = null

    val recordManager: MediaRecordManager = MediaRecordManager()
    /**
     * Entries with a non-empty name are videos, since only the video-pick result sets a name;
     * every change is followed by reassigning mAdapter.images so the grid redraws.
     */
    val mSelectedPhotos: ArrayList<ImageItem> = ArrayList()
    private val maxSelectCount = 9
    /**
     * Only minutes and seconds are formatted, which is enough because recorded durations are
     * capped at three minutes.
     */
    private val timeFormat = SimpleDateFormat("mm:ss")

    /**
     * Called when the video leaves the list, when compression fails and on destroy, so the cache
     * copy does not outlive its use.
     */
    private fun clearVideoFile() {
        //清理缓存文件
        compressedVideoPath?.let {
            val file = File(it)
            if (file.exists()) {
                file.delete()
            }
        }
        compressedVideoPath = null
    }

    private fun initMediaRecordManager() {
        //初始化录音相关
        recordManager.setOnRecordingBlock {
            // Starts the wave animation and hands the recording callback's value to
            // RecordingCountdown for this fragment.
            fragment_media_record_wave.startRecord()
            RecordingCountdown(this)(it)
        }

        // On a recording failure the screen returns to its idle layout with no playback controls,
        // and the submit button shows again.
        recordManager.setOnFailureBlock {
            toast(getString(R.string.operation_abnormal_please_try_again_later))
            fragment_rki_mic.setImageResource(R.drawable.ic_baseline_mic_off_24)
            fragment_media_record_wave.visibility = View.GONE
            fragment_rki_audio.visibility = View.INVISIBLE
            fragment_rki_audio_duration.visibility = View.INVISIBLE
            fragment_rki_audio_delete.visibility = View.INVISIBLE
            fragment_rki_ok.visibility = View.VISIBLE
            loadingDialog?.dismiss()
            judgeSubmit()
        }
        recordManager.setOnCompleteBlock { start, end ->
            fragment_media_record_wave.reset()
            fragment_rki_mic.setImageResource(R.drawable.ic_baseline_mic_off_24)
            fragment_media_record_wave.visibility = View.GONE
            fragment_rki_ok.visibility = View.VISIBLE
            fragment_rki_audio.visibility = View.VISIBLE
            fragment_rki_audio_duration.visibility = View.VISIBLE
            fragment_rki_audio_delete.visibility = View.VISIBLE
            // The calendar base is midnight, so formatting it after adding the duration shows only
            // the elapsed minutes and seconds.
            val c = Calendar.getInstance()
            c.set(1990, 1, 1, 0, 0, 0)
            var timeLong = end - start
            // Durations above 180000 ms are capped at 03:00; otherwise partial seconds round up,
            // e.g. 12300 ms becomes (12 + 1) * 1000 = 13000 ms and shows 00:13.
            if (timeLong > 3 * 60 * 1000L) {
                timeLong = 3 * 60 * 1000L
            } else {
                if (timeLong % 1000 != 0L) {
                    timeLong = (timeLong / 1000 + 1L) * 1000
                }
            }

            c.add(Calendar.MILLISECOND, timeLong.toInt())
            fragment_rki_audio_duration.text = timeFormat.format(c.timeInMillis)
            loadingDialog?.dismiss()
            judgeSubmit()
        }

        recordManager.setOnPlayBlock { isPlaying ->
            fragment_rki_audio.isSelected = isPlaying
        }

        // Any recorder or audio left from before is released once the callbacks are in place.
        recordManager.releaseRecord()
        recordManager.releaseAudio()
    }

    private fun initObservers() {
        mViewModel.uploadImgResult.observe(this, object : FlashResponseObserver<ResponseData<*>, ResponseData<*>>(_mActivity) {
            override fun successResponse(responseData: ResponseData<*>) {
            }

            // Upload failures dismiss the loading dialog and re-enable submit, which the submit
            // click disabled; success needs no handling here.
            override fun failResponse(data: ResponseData<*>?) {
                loadingDialog?.dismiss()
                fragment_rki_ok.setEnabled(true)
                toast(R.string.uploadFailList)
            }

            override fun errorResponse(exception: Throwable) {
                loadingDialog?.dismiss()
                fragment_rki_ok.setEnabled(true)
                toast(R.string.uploadFailList)
            }
        })

        mViewModel.uploadVideoResult.observe(this, object : FlashResponseObserver<ResponseData<*>, ResponseData<*>>(_mActivity) {
            override fun successResponse(responseData: ResponseData<*>) {
            }

            override fun failResponse(data: ResponseData<*>?) {
                loadingDialog?.dismiss()
                fragment_rki_ok.setEnabled(true)
                toast(getString(R.string.video_upload_failed))
            }

            override fun errorResponse(exception: Throwable) {
                loadingDialog?.dismiss()
                fragment_rki_ok.setEnabled(true)
                toast(getString(R.string.video_upload_failed))
            }
        })

        mViewModel.uploadAudioResult.observe(this, object : FlashResponseObserver<ResponseData<*>, ResponseData<*>>(_mActivity) {
            override fun successResponse(responseData: ResponseData<*>) {
            }

            override fun failResponse(data: ResponseData<*>?) {
                loadingDialog?.dismiss()
                fragment_rki_ok.setEnabled(true)
                toast(getString(R.string.recording_upload_failed))
            }

            override fun errorResponse(exception: Throwable) {
                loadingDialog?.dismiss()
                fragment_rki_ok.setEnabled(true)
                toast(getString(R.string.recording_upload_failed))
            }
        })

        // A saved report is thanked for in an alert whose confirm closes the whole screen.
        mViewModel.saveOrderResult.observe(this, object : SaveOrderResultObserver(this, _mActivity) {
            override fun failResponse(data: ResponseData<Any>?) {
                loadingDialog?.dismiss()
                fragment_rki_ok.setEnabled(true)
            }
        })

        mViewModel.getOrderTypeResult.observe(this, object : FlashResponseObserver<ResponseData<*>, ResponseData<*>>(_mActivity) {
            override fun successResponse(responseData: ResponseData<*>) {
                // The response data is cast unchecked to the order-type list, and the tag adapter
                // is only built when that list is non-null.
                this@ReportKitIssueFragment.orderTypes = responseData.data as List<ReportOrderType>?
                orderTypes?.let {
                    fragment_rki_tags.adapter = ReasonTagAdapter(requireContext(), it).apply {
                        setCallBack(object : TagAdapter.OnTagSelectListener {
                            override fun onSelect(position: Int) {
                                // Selecting a tag copies that type's handler into selectedHandler,
                                // which judgeSubmit reads.
                                selectedHandler = orderTypes!![position].handler
                                judgeSubmit()
                            }

                            override fun onDisSelect(position: Int) {
                                selectedHandler = 0
                                judgeSubmit()
                            }

                        })
                    }
                }
            }

            override fun errorResponse(exception: Throwable) {
                super.errorResponse(exception)
            }
        })

        // Requested only after every observer is registered, so the result reaches the
        // tag-building observer above.
        mViewModel.getOrderType()
    }

    private fun initListener() {
        fragment_rki_tb.back.clickWithTrigger {
            _mActivity.finish()
        }

        fragment_rki_mark.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                judgeSubmit()
            }

            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })


        mAdapter.setOnItemClickListener(object : ImageGridAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                // Position -1 is the add tile; the picker's limit becomes the free slots, e.g. 3
                // items selected leaves 9 - 3 = 6.
                if (position == -1) {
                    val instance = ImagePicker.getInstance()
                    instance.selectLimit = maxSelectCount - mSelectedPhotos.size
                    // 拍照
                    toTakePhotoWithPermissionCheck(0)
                } else {
                    // Items named with an .mp4 ending open in an external player through their
                    // stored uri; an item with no uri does nothing.
                    if (mAdapter.images?.get(position)?.name?.toLowerCase()?.endsWith(".mp4") == true) {    //显示视频
                        val uri = (mAdapter.images?.get(position) as? QuickKey)?.uri ?: return
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.setDataAndType(uri, "video/*")
                        startActivity(intent)
                    } else {
                        // The position is remembered so the preview's result, request 17, knows
                        // which item to remove.
                        mShowPosition = position
                        startActivityForResult(Intent(_mActivity, ImageDisplayActivity::class.java).apply {
                            putExtra("extra_image_items", arrayListOf(mSelectedPhotos[position]))
                            putExtra("selected_image_position", 0)
                            putExtra("extra_from_items", true)
                        }, 17)
                    }
                }
            }
        })
        mAdapter.setOnItemDeleteBlock {
            mSelectedPhotos.removeAt(it)
            mAdapter.images = mSelectedPhotos
            // If no named item is left after the removal, the video is gone and its compressed
            // copy is deleted.
            mSelectedPhotos.filter { !it.name.isNullOrEmpty() }.map { it.path }.firstOrNull().run {
                if (this.isNullOrEmpty()) {
                    clearVideoFile()
                }
            }
            judgeSubmit()
        }
        mAdapter.setOnItemIsVideoBlock {
            // An index past the list, such as the add tile, is never treated as a video.
            if (it >= mSelectedPhotos.size) false else !mSelectedPhotos[it].name.isNullOrEmpty()
        }
        fragment_rki_ok.clickWithTrigger {
            // Disabled at once so repeated taps cannot start a second upload; the failure
            // observers enable it again.
            it.isEnabled = false
            loadingDialog = LoadingDialog(_mActivity)
            loadingDialog?.setCancelable(false)
            loadingDialog?.show()
            mViewModel.uploadWorkOrder(
                selectedHandler,
                fragment_rki_mark.text.toString().trim(),
                mSelectedPhotos,
                compressedVideoPath,
                recordManager.audioFilePath
            )
        }

        // Runs the first check once the lifecycle reaches CREATED, so the button starts disabled
        // until the inputs qualify.
        lifecycleScope.launchWhenCreated {
            judgeSubmit()
        }

        fragment_rki_mic.clickWithTrigger(block = MicClickListener(this))

        fragment_rki_audio.clickWithTrigger {
            if (recordManager.mIsPlaying) {
                recordManager.stopPlay()
            } else {
                recordManager.play(requireContext())
            }
        }

        fragment_rki_audio_delete.clickWithTrigger {
            loadingDialog = LoadingDialog(_mActivity)
            loadingDialog?.setCancelable(false)
            loadingDialog?.show()
            fragment_rki_audio.visibility = View.INVISIBLE
            fragment_rki_audio_duration.visibility = View.INVISIBLE
            fragment_rki_audio_delete.visibility = View.INVISIBLE
            recordManager.releaseAudio()
            loadingDialog?.dismiss()
        }
    }

    private fun initView() {
        val gridLayoutManager = GridLayoutManager(requireContext(), 3)
        gridLayoutManager.isAutoMeasureEnabled = true
        fragment_rki_up_media_rv.layoutManager = gridLayoutManager
        ImagePicker.getInstance().imageLoader = GlideImageLoader()

        mAdapter = ImageGridAdapter(maxSelectCount).apply {
            images = mSelectedPhotos
            unSelectImgRes = R.drawable.src_add
        }
        fragment_rki_up_media_rv.adapter = mAdapter
    }

    /**
     * Submit needs a chosen tag, a remark that is not blank, and either at least one attached item
     * or a recorded audio file.
     */
    private fun judgeSubmit() {
        fragment_rki_ok.isEnabled = (selectedHandler != 0
                && fragment_rki_mark.text.toString().trim().isNotEmpty()
                && (mSelectedPhotos.isNotEmpty() || !recordManager.audioFilePath.isNullOrEmpty()))
    }

    override fun chosePhotoResult(filePath: String?) {
        val quickKey = QuickKey().apply {
            // A null path returns from chosePhotoResult itself, so nothing is added.
            path = filePath ?: return
        }
        mSelectedPhotos.add(quickKey)
        mAdapter.images = mSelectedPhotos
    }

    private var mShowPosition = 0


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (data != null) {
            // Request 256 comes from ImageGridActivity; its chosen items are appended, and an
            // empty or missing list is ignored.
            if (requestCode == 256 && resultCode == ImagePicker.RESULT_CODE_ITEMS) {
                //追加图片
                val newList = (data.getSerializableExtra("extra_result_items") as? ArrayList<ImageItem>)
                    ?.takeIf { it.isNotEmpty() } ?: return
                mSelectedPhotos.addAll(newList)
                mAdapter.images = mSelectedPhotos
            }

            // Requests 257 and 258 are the gallery picks for image and video; a path already in
            // the list is rejected with a toast.
            if (requestCode == 257 || requestCode == 258) {
                val path = getRealFilePath(data.data) ?: return
                if (mSelectedPhotos.any { it.path == path }) {
                    toast(getString(R.string.res_is_added))
                    return
                } else {
                    //追加图片/视频
                    val imageItem = QuickKey()
                    imageItem.path = path
                    if (requestCode == 258) {
                        // A video longer than the limit is dropped before it is added, and it gets
                        // a name so the rest of the code treats it as a video.
                        if (!checkVideoDuration(path)) {
                            return
                        }
                        imageItem.uri = data.data
                        imageItem.name = path.substring(path.lastIndexOf("/") + 1)
                        // Videos go to the front of the list while photos are appended at the end.
                        mSelectedPhotos.add(0, imageItem)
                    } else {
                        mSelectedPhotos.add(imageItem)
                    }
                    mAdapter.images = mSelectedPhotos

                    if (requestCode == 258) {
                        // Compression starts only after the video is in the list, writing a
                        // separate file whose path is used for the upload.
                        compressVideo(imageItem.path)
                    }
                }
            }

            if (requestCode == 17 && resultCode == ImagePicker.RESULT_CODE_BACK) {
                //删除了图片

                val afterList = data.getSerializableExtra("extra_image_items") as? ArrayList<ImageItem> ?: return

                // The preview returns the items it still holds; when none of them matches a
                // current path, the previewed item was deleted and is removed at mShowPosition.
                val tempList = mSelectedPhotos.filter { sp ->
                    afterList.any { af ->
                        af.path == sp.path
                    }
                }
                if (tempList.isEmpty()) {
                    mSelectedPhotos.removeAt(mShowPosition)
                }

                mAdapter.images = mSelectedPhotos
            }

            // Reached for every result that carries data, including ones handled by none of the
            // branches above.
            judgeSubmit()
        }
    }

    override fun onDestroy() {
        // Recorder, playback, the compressed video file and the duration player are all released
        // before the superclass is torn down.
        recordManager.releaseRecord()
        recordManager.stopPlay()
        recordManager.releaseAudio()
        clearVideoFile()
        mediaPlayer?.release()
        super.onDestroy()
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)
        mViewModel = ViewModelProvider(this, ViewModelFactory()).get(ReportKitIssueViewModel::class.java)

        // initView must come first because initListener uses mAdapter, a lateinit field that
        // throws if it is read before being set.
        initView()
        initListener()
        initObservers()
        initMediaRecordManager()
        initData()
    }

    override fun startRecord() {
        fragment_rki_mic.setImageResource(R.drawable.ic_baseline_mic_24)
        fragment_media_record_wave.visibility = View.VISIBLE
        fragment_rki_audio.visibility = View.INVISIBLE
        fragment_rki_audio_duration.visibility = View.INVISIBLE
        fragment_rki_audio_delete.visibility = View.INVISIBLE
        fragment_rki_ok.visibility = View.INVISIBLE
        // Recording waits until the fragment is resumed, and any earlier recorder is released
        // first.
        lifecycleScope.launchWhenResumed {
            recordManager.releaseRecord()
            recordManager.startRecord(requireContext())
        }
    }

    override fun takePhotoResult(filePath: String, requestCode: Int?) {
        val quickKey = QuickKey().apply {
            path = filePath
        }
        mSelectedPhotos.add(quickKey)
        mAdapter.images = mSelectedPhotos
    }

    override fun toTakePhoto(requestCode: Int) {
        // Photos are those without a name: the photo choices show while fewer than 8 are attached,
        // e.g. 8 photos hide them. The video choice shows only while no video is attached.
        val showTakePhoto = mSelectedPhotos.count { it.name.isNullOrEmpty() } < 8
        val showVideo = !mSelectedPhotos.any { !it.name.isNullOrEmpty() }
        togglePopup(fragment_rki_root, showTakePhoto, showVideo)
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_report_kit_issue
    }

    private fun initData() {
        lifecycleScope.launchWhenCreated { showHotLineNote() }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun checkVideoDuration(it: String): Boolean {
        val duration = getVideoDuration(it)
        // Durations are in milliseconds, so 300000 is five minutes; longer videos raise an alert
        // and are refused.
        if (duration > 300000) {
            alert {
                message = getString(R.string.uploaded_video_not_longer_five_minutes)
                positiveButton(com.velmebex.express.update.R.string.confirm) { }
            }.show()
            return false
        }
        return true
    }

    private fun compressVideo(videoPath: String) {
        // The compressed copy goes into the application's external cache directory, named with the
        // current time so repeated picks get different files.
        val outputDir = "${ExpressApplication.instance().externalCacheDir}"
        val outputPath = "${outputDir}/kitVideo_${System.currentTimeMillis()}.mp4"
        VideoCompress.compressVideoLow(
            videoPath,
            outputPath,
            object : VideoCompress.CompressListener {
                override fun onStart() {
                    loadingDialog = LoadingDialog(_mActivity)
                    loadingDialog?.setCancelable(false)
                    loadingDialog?.show()
                }

                // Only a successful compression publishes outputPath; on failure clearVideoFile
                // deletes whatever compressedVideoPath held before.
                override fun onSuccess() {
                    loadingDialog?.dismiss()
                    compressedVideoPath = outputPath
                }

                override fun onFail() {
                    clearVideoFile()
                    loadingDialog?.dismiss()
                }

                override fun onProgress(percent: Float) {
                }
            }
        )
    }

    private fun getVideoDuration(videoPath: String): Int {
        // A single MediaPlayer is reused and reset first, because setDataSource requires the
        // player to be idle; prepare runs synchronously before duration is read.
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer()
        }
        mediaPlayer?.reset()
        mediaPlayer?.setDataSource(videoPath)
        mediaPlayer?.prepare()
        return mediaPlayer?.duration ?: 0
    }

    private fun showMediaPopup(rootView: View, showTakePhoto: Boolean, showVideo: Boolean) {
        val contentView = LayoutInflater.from(activity).inflate(R.layout.popup_choose_media, null)
        // The popup fills the screen width and starts 208 dp tall; showPopup then resizes it for
        // the buttons it shows.
        val popupWindow = PopupWindow(contentView, resources.displayMetrics.widthPixels, 208.dp)
        this@ReportKitIssueFragment.popupWindow = SoftReference(popupWindow)

        popupWindow.isOutsideTouchable = true
        popupWindow.isFocusable = true
        popupWindow.setBackgroundDrawable(resources.getDrawable(com.velmebex.core.net.R.drawable.transparent_bg))
        showPopup(popupWindow, rootView, showTakePhoto, showVideo)

        contentView.findViewById<Button>(R.id.btn_cancel).setOnClickListener {
            popupWindow.dismiss()
        }
        contentView.findViewById<Button>(R.id.btn_take_photo).setOnClickListener {
            // Each button starts its picker with the request code that onActivityResult checks,
            // then closes the popup.
            startActivityForResult(Intent(_mActivity, ImageGridActivity::class.java).apply {
                putExtra("TAKE", true)
            }, 256)
            popupWindow.dismiss()
        }
        contentView.findViewById<Button>(R.id.btn_choose_album).setOnClickListener {
            startActivityForResult(Intent(Intent.ACTION_PICK, null).apply {
                setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
            }, 257)
            popupWindow.dismiss()
        }
        contentView.findViewById<Button>(R.id.btn_choose_video).setOnClickListener {
            startActivityForResult(Intent(Intent.ACTION_PICK, null).apply {
                setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*")
            }, 258)
            popupWindow.dismiss()
        }
        if (!showTakePhoto) {
            contentView.findViewById<Button>(R.id.btn_take_photo).visibility = View.GONE
            contentView.findViewById<Button>(R.id.btn_choose_album).visibility = View.GONE
        }
        if (!showVideo) {
            contentView.findViewById<Button>(R.id.btn_choose_video).visibility = View.GONE
        }
    }

    private fun togglePopup(rootView: View, showTakePhoto: Boolean, showVideo: Boolean) {
        // The popup is shown, hidden or rebuilt by this toggle, so each press of the add tile
        // flips the popup between shown and hidden.
        val popupWindow = popupWindow?.get()
        if (popupWindow == null) {
            showMediaPopup(rootView, showTakePhoto, showVideo)
        } else {
            if (popupWindow.isShowing) {
                popupWindow.dismiss()
            } else {
                showPopup(popupWindow, rootView, showTakePhoto, showVideo)
            }
        }
    }

    private fun showPopup(popWindow: PopupWindow, rootView: View, showTakePhoto: Boolean, showVideo: Boolean) {
        val lp = _mActivity.window.attributes
        // The activity window is dimmed while the popup is open; the dismiss listener restores
        // full alpha on the same attributes object.
        lp.alpha = 0.5f
        _mActivity.window.attributes = lp

        // Height follows the visible buttons: both groups shown give 208 dp, neither gives 106 dp,
        // and one group alone gives 157 dp.
        popWindow.height = (if (!showTakePhoto && !showVideo) {
            106
        } else if (showTakePhoto && showVideo) {
            208
        } else {
            157
        }).dp
        popWindow.showAtLocation(rootView, Gravity.BOTTOM, 0, 0)
        popWindow.setOnDismissListener {
            lp.alpha = 1f
            _mActivity.window.attributes = lp
        }
        // Visibility is set again on each show, because a reused popup may have been built with
        // different flags.
        popWindow.contentView.findViewById<Button>(R.id.btn_take_photo).visibility = if (showTakePhoto) View.VISIBLE else View.GONE
        popWindow.contentView.findViewById<Button>(R.id.btn_choose_album).visibility = if (showTakePhoto) View.VISIBLE else View.GONE
        popWindow.contentView.findViewById<Button>(R.id.btn_choose_video).visibility = if (showVideo) View.VISIBLE else View.GONE
    }
}
