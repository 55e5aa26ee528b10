/*
 * Drives a face liveness check on top of a camera preview: FaceDetectView feeds face lists to
 * FaceDetector, whose state codes go to onDetectState until the first good frame is captured, and
 * then actions from an ActionQueue are prompted one at a time. Each prompt plays a sound, and the
 * sound's callback registers a detector callback; that callback reports the result and calls
 * nextAction. When the queue is empty, the camera closes and the captured bitmaps go to
 * VerifyResultListener.success. init must run before startVerify or the size setters, because the
 * detector is created there.
 */
package com.velmebex.livedetect.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import liveness.face.detect.action.ActionQueue;
import app.face.detect.FaceDetector;

import com.velmebex.face.R;
import com.velmebex.media.SoundPlayer;
import com.velmebex.livedetect.net.DetectClient;
import com.velmebex.livedetect.shake.ShakeListener;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

public class FaceVerifyView extends LinearLayout {
    public FaceDetectView detectView;
    public TextView tipView;
    public TextView errorView;

    public FaceDetector detector;

    public VerifyResultListener verifyListener;
    public StatisticListener statisticListener;
    public PhoneMoveListener phoneMoveListener;

    public ActionQueue actionQueue;
    public List<DetectAction> actionList;
    public ShakeListener shakeListener;

    /**
     * Uptime in milliseconds of the first face-less frame in the current run without a face, or 0
     * when no such run is being timed.
     */
    public long emptyStartTime = 0;
    public ArrayList<Bitmap> capturedBitmaps = new ArrayList<>();
    public boolean isCaptured = false;
    /**
     * Milliseconds a face may be missing after capture before phoneMoveListener fires;
     * setEmptyTime ignores negative values.
     */
    public int emptyTimeout = 1000;

    public int currentActionId = 0;
    public DetectAction currentAction = null;
    /**
     * Starts at -1 so that the first nonzero currentActionId differs from it and starts the action
     * timer.
     */
    public int lastActionId = -1;


    public FaceVerifyView(Context context) {
        super(context);
        inflateViews(context);
    }

    public FaceVerifyView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        inflateViews(context);
    }

    public FaceVerifyView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateViews(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FaceVerifyView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        inflateViews(context);
    }

    public final void initDetector() {
        detector = new FaceDetector();
        // Runs once per detected frame list; a null list is ignored and an empty list leaves the
        // recognition loop below with nothing to do.
        detectView.setDetectionListener(facesList -> {
            if (facesList == null) return;
            if (facesList.size() == 0) {
                // Absence is timed only once a face has been captured, so a run counts only while
                // frames stay empty. For example, with emptyTimeout 1000 and the first empty frame
                // at 10000, a frame at 11001 gives 1001 > 1000, clears the capture and calls
                // move(); earlier empty frames only reset the detector.
                if (isCaptured) {
                    if (emptyStartTime == 0) {
                        emptyStartTime = SystemClock.uptimeMillis();
                    }
                    long emptyEndTime = SystemClock.uptimeMillis();
                    if (emptyEndTime - emptyStartTime > emptyTimeout) {
                        emptyStartTime = 0;
                        isCaptured = false;
                        if (phoneMoveListener != null) {
                            phoneMoveListener.move();
                        }
                    } else {
                        detector.reset();
                    }
                }
            } else {
                // The per-action timer is active only when timeout is positive, and the default of
                // -1 turns it off. A new nonzero action id starts the clock; later frames with the
                // same id check elapsed time, so with timeout 5000 a Nod started at t reports
                // result(Nod, false) on the first frame after t+5000 and moves to the next queued
                // action.
                if (timeout > 0) {
                    if (lastActionId != currentActionId && currentActionId != 0) {
                        lastActionId = currentActionId;
                        actionStartTime = System.currentTimeMillis();
                    } else if (lastActionId == currentActionId) {
                        if (System.currentTimeMillis() - actionStartTime > timeout) {
                            DetectAction currentAction = null;
                            if (currentActionId == 1) {
                                currentAction = DetectAction.ShakeHead;
                            } else if (currentActionId == 2) {
                                currentAction = DetectAction.Nod;
                            } else if (currentActionId == 3) {
                                currentAction = DetectAction.Blink;
                            }
                            verifyListener.result(currentAction, false);
                            nextAction(null);
                        }
                    }
                }
                // Any frame that has faces ends the current empty run, so the next absence is
                // timed from scratch.
                emptyStartTime = 0;
            }
            for (FaceDetector.Recognition recognition : facesList) {
                detector.recognizeImage(recognition, currentActionId);
            }
        });
    }

    public final void inflateViews(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_face_verify, this);
        detectView = view.findViewById(R.id.livePreview);
        tipView = view.findViewById(R.id.tv_show);
        errorView = view.findViewById(R.id.tv_error_show);
    }

    public boolean isShuffle = true;
    public long timeout = -1;
    public long actionStartTime = 0;

    public void init(Context context) {
        init(context, 0);
    }

    /**
     * speedThreshold is not read. Timeout, shuffle flag and action list come from DetectClient, so
     * a setTimeOut made before init is overwritten here.
     */
    public void init(Context context, int speedThreshold) {
        if (detectView == null) {
            throw new NullPointerException("live preview is null");
        }
        initDetector();

        isShuffle = DetectClient.INSTANCE.getMIsShuffle();
        timeout = DetectClient.INSTANCE.getMTimeout();
        actionList = DetectClient.INSTANCE.getMActionList();
        actionQueue = new ActionQueue(isShuffle, actionList);
        shakeListener = new ShakeListener(context);
        // Shaking the phone replays the prompt of the current action and re-registers its detector
        // callback.
        shakeListener.setOnShakeListener(new ShakeListener.OnShakeListener() {
            @Override
            public void onShake(Context context) {
                reDetectCurAction();
            }
        });
    }

    public void init(Fragment fragment) {
        init(fragment.getActivity(), 0);
    }

    public void init(Fragment fragment, int speedThreshold) {
        init(fragment.getActivity(), 0);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The shake sensor runs only while the view is attached, and only if init has already
        // created it.
        if (shakeListener != null){
            shakeListener.start();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (shakeListener != null){
            shakeListener.stop();
        }
    }

    public void setSpeedShreshold(int threshold) {
    }

    public FaceVerifyView setTimeOut(long timeout) {
        this.timeout = timeout;
        return this;
    }

    public void takePicture() {
    }

    /**
     * With a null step, the head of the queue is removed and used. If the queue was already empty,
     * step stays null and verification ends: the camera closes, then success is called, followed
     * by report. report is called only when a verify listener is set. currentActionId is updated
     * right away, before the prompt sound ends, so the timeout clock can start while the tip is
     * still playing.
     */
    public final void nextAction(@Nullable DetectAction step) {
        if (step == null) {
            if (actionQueue.actions.size() > 0) {
                DetectAction first = actionQueue.actions.get(0);
                actionQueue.actions.remove(first);
                step = first;
            }
        }
        if (actionQueue.actions.size() > 0) {
            takePicture();
        }
        if (step == null) {
            detectView.closeCamera();
            if (verifyListener != null) {
                verifyListener.success(capturedBitmaps);
                if (statisticListener != null) {
                    statisticListener.report();
                }
            }
        } else {
            switch (step) {
                case ShakeHead:
                    playShakeTip();
                    break;
                case Nod:
                    playNodTip();
                    break;
                case Blink:
                    playBlinkTip();
                    break;
            }
        }
        // Id 0 means no action is pending; the frame loop and reDetectCurAction both treat 0 as
        // idle.
        currentActionId = step != null ? step.id : 0;
    }

    public void setOnVerifyComplete(VerifyResultListener listener) {
        this.verifyListener = listener;
    }

    public void setOnVerifyStatistic(StatisticListener listener) {
        this.statisticListener = listener;
    }

    public final void playBlinkTip() {
        // startEyeCheck is passed to SoundPlayer.play as its callback.
        SoundPlayer.play(getContext(), R.raw.blink,
                this::startEyeCheck
        );
    }

    public final void playNodTip() {
        SoundPlayer.play(getContext(), R.raw.nod_head,
                this::startNodCheck
        );
    }

    public final void playShakeTip() {
        SoundPlayer.play(getContext(), R.raw.shaking_left,
                this::startYawCheck
        );
    }

    /**
     * 检测当前动作
     */
    private Unit startNodCheck() {
        tipView.setText(getResources().getString(R.string.please_nod));
        long startTime = System.currentTimeMillis();

        FaceDetector.ActionCallback nodCallback = new FaceDetector.ActionCallback() {

            @Override
            public void onComplete() {

            }

            @Override
            public void onUnmatched() {
                verifyListener.result(DetectAction.Nod, true);
                tipView.setText("");
                if (statisticListener != null) {
                    statisticListener.statistic(DetectAction.Nod, System.currentTimeMillis() - startTime);
                }
                // Passing the currentAction field lets nextAction pull the next queued action
                // whenever that field is null.
                nextAction(currentAction);
            }
        };
        detector.nodCallback = nodCallback;
        return null;
    }

    /**
     * 检测当前动作
     */
    private Unit startYawCheck() {
        tipView.setText(getResources().getString(R.string.meglive_yaw));

        long startTime = System.currentTimeMillis();
        FaceDetector.ActionCallback yawCallback = new FaceDetector.ActionCallback() {
            @Override
            public void onComplete() {
                tipView.setText("");
                verifyListener.result(DetectAction.ShakeHead, true);
                if (statisticListener != null) {
                    statisticListener.statistic(DetectAction.ShakeHead, System.currentTimeMillis() - startTime);
                }
                nextAction(currentAction);
            }

            @Override
            public void onUnmatched() {

            }
        };
        detector.yawCallback = yawCallback;
        return null;
    }

    /**
     * Shows the eye prompt and registers an EyeCallback that overrides none of its methods.
     */
    private Unit startEyeCheck() {
        takePicture();

        long startTime = System.currentTimeMillis();
        tipView.setText(getResources().getString(R.string.meglive_eye_open_closed));

        FaceDetector.EyeCallback eyeRecognition = new FaceDetector.EyeCallback() {
        };
        detector.eyeCallback = eyeRecognition;
        return null;
    }

    /**
     * 检测过程的提示，不同的检测状态有不同的提示
     */
    private void onDetectState(int actionId, FaceDetector.Recognition recognition) {
        if (actionId == 2) {
            detector.reset();
            errorView.setVisibility(VISIBLE);
            errorView.setText(getResources().getString(R.string.face_too_large));
        } else if (actionId == 1) {
            detector.reset();
            errorView.setVisibility(VISIBLE);
            errorView.setText(getResources().getString(R.string.face_too_small));
        } else if (actionId == 3
                || actionId == 4
                || actionId == 5
                || actionId == 6) {
            detector.reset();
            errorView.setVisibility(VISIBLE);
            errorView.setText(getResources().getString(R.string.face_to_center));
        } else if (actionId == 7) {
            errorView.setVisibility(INVISIBLE);
        } else if (actionId == 0) {
            errorView.setVisibility(INVISIBLE);
            actionQueue.reset();
            capturedBitmaps.clear();
            // Bitmap.copy makes a new mutable ARGB_8888 bitmap, so later changes to
            // recognition.bitmap don't alter the stored frame.
            capturedBitmaps.add(recognition.bitmap.copy(Bitmap.Config.ARGB_8888, true));
            isCaptured = true;
            nextAction(currentAction);
        }
    }

    public void startVerify() {
        SoundPlayer.play(getContext(), R.raw.gaze, null);
        tipView.setText(getResources().getString(R.string.please_attention));
        // The sleep runs on a worker thread so the UI thread is not blocked. After two seconds,
        // the state listener is bound through messageHandler.
        new Thread(this::scheduleFrameRebind).start();

    }

    /**
     * Created with the no-argument Handler constructor, so messages run on the looper of the
     * thread that builds this view; what 0x11 triggers bindFrameCallback there.
     */
    public final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0x11:
                    rebindFrameCallback(FaceVerifyView.this);
                    break;
                default:
                    break;
            }
        }
    };


    public static void rebindFrameCallback(FaceVerifyView view) {
        view.bindFrameCallback();
    }

    // 延迟2秒后通知主线程绑定检测状态回调
    private void scheduleFrameRebind() {
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        final Message message = Message.obtain();
        message.setData(new Bundle());
        message.what = 0x11;
        // Handing the message to the handler moves the binding of the detector listener back onto
        // the handler's thread.
        messageHandler.sendMessage(message);
    }

    /**
     * Resets the detector and re-sends the current action to nextAction, which replays its tip and
     * callback without taking from the queue; ids other than 1, 2 and 3 do nothing.
     */
    public void reDetectCurAction() {
        detector.reset();
        DetectAction currentAction = null;
        if (currentActionId == 1) {
            currentAction = DetectAction.ShakeHead;
        } else {
            if (currentActionId == 2) {
                currentAction = DetectAction.Nod;
            } else {
                if (currentActionId == 3) {
                    currentAction = DetectAction.Blink;
                } else {
                    return;
                }
            }
        }
        nextAction(currentAction);
    }

    public final void bindFrameCallback() {
        detector.detectStateListener = FaceVerifyView.this::onDetectState;
    }

    public void onDestroy() {
    }


    /**
     * Clears the detector's pause, stop and lock flags and drops every registered callback,
     * including detectStateListener, so onDetectState stays silent until bindFrameCallback runs
     * again.
     */
    public void refresh() {
        if (detector != null) {
            detector.paused = false;
            detector.stopped = false;
            detector.locked = false;
            detector.detectStateListener = null;
            detector.eyeCallback = null;
            detector.yawCallback = null;
            detector.nodCallback = null;
        }
        isCaptured = false;
    }

    public void onPause() {
        detectView.closeCamera();
    }

    public void onResume() {
        detectView.startBackgroundThreads();
        refresh();
    }

    public void setEmptyTime(int timeoutMills) {
        if (timeoutMills < 0) {
            return;
        }
        this.emptyTimeout = timeoutMills;
    }

    public void addOnPhoneMoveListener(PhoneMoveListener listener) {
        this.phoneMoveListener = listener;
    }

    /**
     * These size setters pass straight to the detector, so they throw NullPointerException before
     * init.
     */
    public void setNodSize(int size) {
        detector.setNodSize(size);
    }

    public void setBlinkSize(int size) {
        detector.setBlinkSize(size);
    }

    public void setOpenMouthSize(int size) {
        detector.setOpenMouthSize(size);
    }

    public void setShakeHeadSize(int size) {
        detector.setShakeHeadSize(size);
    }


    public interface VerifyResultListener {
        void result(DetectAction step, Boolean isTimeout);

        void success(List<Bitmap> bitmap);
    }

    public interface StatisticListener {
        void statistic(DetectAction step, Long time);

        void report();
    }

    public interface PhoneMoveListener {
        void move();
    }
}
