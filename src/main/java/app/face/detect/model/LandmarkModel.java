package app.face.detect.model;

import android.graphics.PointF;

/** A face-landmark model: finds the landmark points of the face in an aligned bitmap. */
public interface LandmarkModel {

    /** One landmark, in the pixel coordinates of the aligned bitmap. */
    class LandmarkPoint {
        public final PointF point;

        public LandmarkPoint(PointF point) {
            this.point = point;
        }

        @Override
        public String toString() {
            return "LandmarkPoint" + point;
        }
    }
}
