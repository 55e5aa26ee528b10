package app.face.detect.model;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.util.List;

/** A face-box model: finds the face boxes in a square bitmap of the model's input size. */
public interface BoxDetector {

    List<DetectionResult> recognizeImage(Bitmap bitmap);

    /** One box found by the model. */
    class DetectionResult {
        public final String id;
        public final String title;
        /** Model score of the box. */
        public final Float confidence;
        /** The box, in the coordinates of the image it was found in (callers map it in place). */
        public RectF rect;

        public DetectionResult(String id, String title, Float confidence, RectF location) {
            this.id = id;
            this.title = title;
            this.confidence = confidence;
            this.rect = location;
        }

        public RectF getRect() {
            return rect;
        }

        /**
         * How good the box is as the face to use: its score weighted by its area, so among boxes
         * that pass the score threshold the largest (nearest) face wins.
         */
        public Float getEstimation() {
            return confidence * Math.abs(rect.width() * rect.height());
        }

        @Override
        public String toString() {
            return "DetectionResult{id=" + id + ", title=" + title + ", confidence=" + confidence + ", rect=" + rect + '}';
        }
    }
}
