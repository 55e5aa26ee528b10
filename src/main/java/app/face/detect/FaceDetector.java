/*
 * Finds one face in a camera frame and checks a head-movement liveness action on it.
 * recognizeImage(Bitmap, orientation) fits the frame into the square detectBitmap and runs the box
 * model. It maps the first box back to source pixels, crops an enlarged, rotated and scaled patch
 * around it into alignBitmap, and maps the aligned landmarks back to source pixels as a
 * Recognition. recognizeImage(Recognition, actionId) grades where that face sits, reports the
 * state to detectStateListener, and widens the yaw and pitch ranges across frames until a shake or
 * nod is large enough to fire yawCallback or nodCallback. The lock and the ranges persist between
 * calls until a movement fires or reset is called.
 */
package app.face.detect;

import app.face.detect.model.AlignModel;
import app.face.detect.model.BoxDetector;
import app.face.detect.model.LandmarkModel;
import app.face.detect.util.MatrixUtils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Base for detectors whose recognizeImage casts this to TfFaceDetector, so calling it on any other
 * subclass throws ClassCastException.
 * A plain FaceDetector is the liveness action detector: recognizeImage(Recognition, actionId)
 * checks where the face sits in the frame and follows the head pose over the 68 landmarks.
 */
public class FaceDetector {

    /** Called with the action's outcome: onComplete when it was performed, onUnmatched when the head made another movement. */
    public interface ActionCallback {
        void onComplete();

        void onUnmatched();
    }

    public interface EyeCallback {
    }

    /** State of a frame: 0 face placed (first time), 1 too small, 2 too large, 3 left, 4 right, 5 top, 6 bottom, 7 placed. */
    public interface DetectStateListener {
        void onDetectState(int state, Recognition recognition);
    }

    /**
     * Chosen by actionId in recognizeImage: 1 selects yawCallback and 2 selects nodCallback. These
     * fields are volatile, so a value written by any thread is seen on the next frame.
     */
    public volatile ActionCallback nodCallback;
    public volatile ActionCallback yawCallback;
    public volatile EyeCallback eyeCallback;
    public volatile DetectStateListener detectStateListener;
    /**
     * Either flag makes recognizeImage(Recognition, ...) return at once, without reporting a state
     * or tracking movement.
     */
    public volatile boolean paused = false;
    public volatile boolean stopped = false;
    /**
     * Set by the first placed frame while a listener is attached. While it is true, placed frames
     * report 7 instead of 0. Only reset clears it.
     */
    public volatile boolean locked = false;

    // Movement needed, in hundredths of the face measure (see yawOf / pitchOf).
    private int nodSize = 12;
    /**
     * With 25, the yaw ratio must span 0.25 across the tracked frames, for example from 0.38 to
     * 0.63.
     */
    private int shakeHeadSize = 25;
    private int blinkSize = 20;
    private int openMouthSize = 30;

    /**
     * NaN means no frame has been tracked since the last reset or fired movement. The first
     * tracked frame sets both min and max to its own value.
     */
    private float minYaw = Float.NaN, maxYaw = Float.NaN, minPitch = Float.NaN, maxPitch = Float.NaN;

    public void setNodSize(int size) {
        nodSize = size;
    }

    public void setShakeHeadSize(int size) {
        shakeHeadSize = size;
    }

    public void setBlinkSize(int size) {
        blinkSize = size;
    }

    public void setOpenMouthSize(int size) {
        openMouthSize = size;
    }

    /** Forgets the followed movement and the placed face, so the next good frame is state 0 again. */
    public void reset() {
        // Clearing the lock lets the next placed frame report 0 again. Clearing the ranges
        // restarts movement tracking from the next frame.
        locked = false;
        minYaw = maxYaw = minPitch = maxPitch = Float.NaN;
    }

    /**
     * Takes one Recognition per frame. Any actionId other than 1 or 2 selects no callback, so the
     * frame only reports placement and keeps widening the ranges.
     */
    public void recognizeImage(Recognition recognition, int actionId) {
        if (paused || stopped || recognition == null) return;
        int state = placeOf(recognition);
        // Read once so that the null check and the call below see the same listener, even if the
        // field changes in between.
        DetectStateListener listener = detectStateListener;
        // Only the first placed frame after construction or reset becomes 0. Without a listener
        // the lock is never taken, so a placed frame stays 7.
        if (state == 7 && !locked && listener != null) {
            locked = true;
            state = 0;
        }
        if (listener != null) listener.onDetectState(state, recognition);
        // Movement is followed only when the face is placed and at least 68 landmarks exist.
        // Frames with the face too small, too large or off-centre do not widen the ranges.
        if ((state != 0 && state != 7) || recognition.landmarks == null || recognition.landmarks.size() < 68) return;
        float yaw = yawOf(recognition.landmarks);
        float pitch = pitchOf(recognition.landmarks);
        minYaw = Float.isNaN(minYaw) ? yaw : Math.min(minYaw, yaw);
        maxYaw = Float.isNaN(maxYaw) ? yaw : Math.max(maxYaw, yaw);
        minPitch = Float.isNaN(minPitch) ? pitch : Math.min(minPitch, pitch);
        maxPitch = Float.isNaN(maxPitch) ? pitch : Math.max(maxPitch, pitch);
        // Example: with shakeHeadSize 25, yaw seen from 0.40 to 0.66 gives 26 >= 25, so shaken.
        // Pitch from 0.50 to 0.60 gives 10 < 12 at the default nodSize, so not nodded.
        boolean shaken = (maxYaw - minYaw) * 100 >= shakeHeadSize;
        boolean nodded = (maxPitch - minPitch) * 100 >= nodSize;
        ActionCallback callback = actionId == 1 ? yawCallback : actionId == 2 ? nodCallback : null;
        // Nothing fires until the requested callback exists and one of the movements has crossed
        // its threshold. Until then the ranges keep growing.
        if (callback == null || !(shaken || nodded)) return;
        // The ranges are cleared before the callback runs, so the next attempt starts fresh even
        // if the callback throws.
        minYaw = maxYaw = minPitch = maxPitch = Float.NaN;
        // When both movements crossed, the requested one wins. The other movement alone gives
        // onUnmatched, for example a nod while actionId is 1.
        if ((actionId == 1 && shaken) || (actionId == 2 && nodded)) {
            callback.onComplete();
        } else {
            callback.onUnmatched();
        }
    }

    /** Where the face box sits in the frame: 1 to 6 as in DetectStateListener, 7 when it is placed. */
    private static int placeOf(Recognition recognition) {
        // For a rotated recognition, both the box and the frame size are taken in the rotated
        // frame, so width and height swap to match getLocation.
        RectF box = recognition.getLocation();
        float width = recognition.isRotated() ? recognition.height : recognition.width;
        float height = recognition.isRotated() ? recognition.width : recognition.height;
        // A missing box or an empty frame counts as too small.
        if (box == null || width <= 0 || height <= 0) return 1;
        // The checks run in order (size, then horizontal, then vertical) and the first failing one
        // is reported. Example: a frame 480 wide with a box 200 wide centred at x 100 gives share
        // 0.42, which passes, but 100 < 144 gives 3.
        float share = box.width() / width;
        if (share < 0.25f) return 1;
        if (share > 0.85f) return 2;
        if (box.centerX() < width * 0.3f) return 3;
        if (box.centerX() > width * 0.7f) return 4;
        if (box.centerY() < height * 0.3f) return 5;
        if (box.centerY() > height * 0.7f) return 6;
        return 7;
    }

    /** Nose tip (30) between the jaw ends (0, 16): about 0.5 facing the camera. */
    private static float yawOf(List<Landmark> p) {
        float span = p.get(16).x - p.get(0).x;
        // A zero jaw span would divide by zero, so it reads as facing forward. Example: jaw x at
        // 100 and 200 with the nose at x 130 gives 0.3.
        return span == 0 ? 0.5f : (p.get(30).x - p.get(0).x) / span;
    }

    /** Nose tip (30) between the nose bridge (27) and the chin (8): it moves as the head nods. */
    private static float pitchOf(List<Landmark> p) {
        float span = p.get(8).y - p.get(27).y;
        // Example: bridge y 100, chin y 300 and nose y 180 give 0.4. A zero span returns 0.5.
        return span == 0 ? 0.5f : (p.get(30).y - p.get(27).y) / span;
    }

    /**
     * A result returned by a Detector describing what was recognized.
     */
    public class Recognition {
        /**
         * Holds detectBitmap itself, which the next recognizeImage call redraws.
         */
        public final Bitmap bitmap;
        public final Float confidence;
        /**
         * In source-image pixels, before any rotation. getLocation gives the rotated view.
         */
        public final RectF location;
        /**
         * In source-image pixels, mapped back from the aligned crop.
         */
        public final List<Landmark> landmarks;
        public final Integer rotation;
        /**
         * The unrotated source image size. placeOf swaps it when isRotated is true.
         */
        public final int width;
        public final int height;

        public Recognition(
                final Bitmap bitmap,
                final Float confidence,
                RectF location,
                final List<Landmark> landmarks,
                final List<Landmark> landmarks_raw,
                final int width,
                final int height,
                final int rotation) {
            this.bitmap = bitmap;
            this.confidence = confidence;
            this.location = location;
            this.landmarks = landmarks;
            this.width = width;
            this.height = height;
            this.rotation = rotation;
        }

        /**
         * Confidence score of the recognition.
         *
         * @return score
         */
        public Float getConfidence() {
            return confidence;
        }

        /**
         * Location of the recognized face within the source image; a mapped copy is returned when the recognition is rotated.
         *
         * @return location
         */
        public RectF getLocation() {
            if (isRotated()) {
                // The target sides are the swapped source sides, so with no aspect fitting the
                // scale is 1 and only the rotation, mirror and re-centring apply. The copy leaves
                // the stored location unchanged.
                Matrix t = MatrixUtils.createTransformMatrix(width, height, height, width, rotation, false);
                RectF mapped = new RectF(location);
                t.mapRect(mapped);
                return mapped;
            }
            return location;
        }

        public boolean isRotated() {
            // True for 90 and 270. At 0 and 180 the box is used as stored.
            return rotation % 180 == 90;
        }

        @Override
        public String toString() {
            return "Recognition{" +
                    "confidence=" + confidence +
                    ", location=" + location +
                    ", landmarks=" + landmarks +
                    '}';
        }
    }

    public List<Recognition> recognizeImage(final Bitmap origBitmap, int orientation){
        TfFaceDetector detector = (TfFaceDetector) this;
        TfFaceDetector.logger.info("Running detection on image ");
        final long currTimestamp = SystemClock.uptimeMillis();

        // 缩放原始图像，为人脸框检测作准备。
        int origWidth = origBitmap.getWidth();
        int origHeight = origBitmap.getHeight();
        // m1 fits the whole frame, rotated and mirrored, into the detectSize square while keeping
        // its aspect. m3 is its inverse and takes boxes back to source pixels.
        Matrix m1 = MatrixUtils.createTransformMatrix(origWidth, origHeight, detector.detectSize, detector.detectSize, orientation, true);
        Matrix m3 = new Matrix();
        m1.invert(m3);
        Canvas prepareBoxDetect = new Canvas(detector.detectBitmap);
        // Mid-grey fills the bands the aspect-preserving fit leaves uncovered and clears the
        // previous frame from the shared bitmap.
        prepareBoxDetect.drawColor(0xff808080);
        prepareBoxDetect.drawBitmap(origBitmap, m1, null);
        final List<BoxDetector.DetectionResult> results = detector.boxModel.recognizeImage(detector.detectBitmap);

        List<BoxDetector.DetectionResult> recognitions = new LinkedList<>();
        for (BoxDetector.DetectionResult result: results) {
            RectF locationInSource = result.getRect();
            // mapRect writes into the rect in place. Storing it back means every result holds
            // source coordinates.
            m3.mapRect(locationInSource);
            result.rect = locationInSource;
            recognitions.add(result);
        }


        // 对人脸作关键点定位
        List<Landmark> landmarks = new LinkedList<>();
        List<Landmark> landmarks_raw = new LinkedList<>();
        final List<Recognition> mappedRecognitions = new ArrayList<>();
        if (!recognitions.isEmpty()) {
            // Only the first detection is aligned. At most one Recognition is returned, and none
            // when no face box is found.
            BoxDetector.DetectionResult reco = recognitions.get(0);
            RectF location = reco.getRect();
            TfFaceDetector.logger.info("Face location: " + location.toString(), new Object[0]);
            int alignSize = detector.alignSize;

            Matrix m2 = new Matrix();
            boolean doTranslate = false;
            // Together with the translation by minus half the frame, this moves the face centre to
            // the origin. Example: in a 640×480 frame with the face centre at (400, 200), delta is
            // (-80, 40), then (-320, -240), leaving (0, 0).
            float deltaCenterX = origWidth / 2f - location.centerX();
            float deltaCenterY = origHeight / 2f - location.centerY();
            doTranslate = Math.abs(deltaCenterX) > 1e-3 || Math.abs(deltaCenterY) > 1e-3;

            if (doTranslate) {
                m2.postTranslate(deltaCenterX, deltaCenterY);
            }
            m2.postTranslate(-origWidth / 2f, -origHeight / 2f);

            boolean doRotate = false;
            // The rotation happens about the face centre, after it has been moved to the origin,
            // so the face stays centred in the crop.
            if (orientation != 0){
                if (orientation % 90 != 0){
                    MatrixUtils.logger.warn("Rotation of %d %% 90 != 0", orientation);
                }
                // 不管怎么样先转回去。
                m2.postRotate(orientation);
                doRotate = true;
            }

            boolean isHeightGreaterThanWidth = false;
            // True for 90 and 270. The box is in unrotated source pixels, so its sides swap to
            // match the rotated crop.
            isHeightGreaterThanWidth = ((Math.abs(orientation) + 90) % 180) == 0;

            // Each side of the crop is 20% longer than the box. Example: a 100×120 box becomes
            // 120×144. With alignSize 160 the scales are 1.33 and 1.11, and the smaller one wins,
            // so the whole enlarged box fits.
            float locationWidth = location.width() * 1.2f;
            float locationHeight = location.height() * 1.2f;

            float targetWidth = isHeightGreaterThanWidth ? locationHeight : locationWidth;
            float targetHeight = isHeightGreaterThanWidth ? locationWidth : locationHeight;

            if (targetWidth != alignSize || targetHeight != alignSize){
                float scaleWidth = alignSize / targetWidth;
                float scaleHeight = alignSize / targetHeight;
                float scale = Math.min(scaleWidth, scaleHeight);
                m2.postScale(scale, scale);
            }

            // 把图像移回中心。
            m2.postTranslate(alignSize / 2f, alignSize / 2f);

            // Drawing into the shared alignBitmap after a grey fill gives the landmark model a
            // crop centred on the face, with grey where the crop runs past the frame.
            Canvas c = new Canvas(detector.alignBitmap);
            c.drawColor(0xff808080);
            c.drawBitmap(origBitmap, m2, null);

            // The cast requires landmarkModel to be an AlignModel, as TfFaceDetector builds it.
            List<LandmarkModel.LandmarkPoint> landmarkPoints = ((AlignModel) detector.landmarkModel).align(detector.alignBitmap);

            Matrix m4 = new Matrix();
            // m4 undoes the whole crop transform, so each point is kept both in crop pixels
            // (landmarks_raw) and in source pixels (landmarks).
            m2.invert(m4);
            for (LandmarkModel.LandmarkPoint p: landmarkPoints){
                PointF point = p.point;
                float[] ps = new float[]{point.x, point.y};
                landmarks_raw.add(new Landmark(ps[0], ps[1]));
                m4.mapPoints(ps);
                landmarks.add(new Landmark(ps[0], ps[1]));
            }

            // The box is stored in source pixels together with the unrotated frame size and
            // orientation. placeOf and getLocation use these to view it in the rotated frame.
            mappedRecognitions.add(
                    new Recognition(detector.detectBitmap, reco.confidence, reco.getRect(), landmarks,
                            landmarks_raw, origWidth, origHeight, orientation));
        }
        return mappedRecognitions;
    }

    /**
     * Mutable x and y in pixels. Which image they refer to depends on the list that holds them.
     */
    public static class Landmark {

        public float x;
        public float y;

        public Landmark(float x, float y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public String toString() {
            return "Landmark{" +
                    "x=" + x +
                    ", y=" + y +
                    '}';
        }
    }
}
