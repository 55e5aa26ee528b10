// Stand-in for the liveness SDK's camera preview view (com.velmebex.livedetect.view.FaceDetectView):
// the real one opens the front camera and runs the TFLite face model on every preview frame. Neither
// a camera nor the model's native runtime exists here, so this view takes its frames from a
// FrameSource (the device stand-in; none by default, which means no face is ever seen) and, only
// when the app is licensed for the face model (NativeUtil), hands
// each frame's detected faces to the listener on the main thread, about 10 frames a second, while
// the "camera" is open (from startBackgroundThreads until closeCamera).
package com.velmebex.livedetect.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import app.face.detect.FaceDetector;
import com.velmebex.ai.face.tflite.NativeUtil;

import java.util.List;

public class FaceDetectView extends FrameLayout {
    private static final long FRAME_INTERVAL_MS = 100;

    /** Where the frames come from: each call gives the faces detected in the next frame (null: no frame). */
    public interface FrameSource {
        List<FaceDetector.Recognition> nextFrame();
    }

    public interface DetectionListener {
        void onDetected(List<FaceDetector.Recognition> faces);
    }

    private static volatile FrameSource frameSource;

    public static void setFrameSource(FrameSource source) {
        frameSource = source;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private DetectionListener detectionListener;
    private boolean open = false;

    private final Runnable frameTask = new Runnable() {
        @Override
        public void run() {
            if (!open) return;
            FrameSource source = frameSource;
            // The face model is unpacked only for a licensed app (TfFaceDetector refuses otherwise):
            // unlicensed, no frame yields a detection.
            List<FaceDetector.Recognition> faces = source == null || !licensed() ? null : source.nextFrame();
            if (faces != null && detectionListener != null) {
                detectionListener.onDetected(faces);
            }
            if (open) handler.postDelayed(this, FRAME_INTERVAL_MS);
        }
    };

    public FaceDetectView(Context context) {
        super(context);
    }

    public FaceDetectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FaceDetectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private boolean licensed() {
        return !NativeUtil.NOT_AUTHORIZED.equals(NativeUtil.word(getContext()));
    }

    public void setDetectionListener(DetectionListener listener) {
        this.detectionListener = listener;
    }

    public void startBackgroundThreads() {
        if (open) return;
        open = true;
        handler.postDelayed(frameTask, FRAME_INTERVAL_MS);
    }

    public void closeCamera() {
        open = false;
        handler.removeCallbacks(frameTask);
    }
}
