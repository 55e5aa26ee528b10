/*
 * Builds the Matrix that maps a source image into a target rectangle. The image is optionally
 * rotated about its centre, always mirrored horizontally, then scaled per axis or uniformly to
 * fit. FaceDetector uses it to fill detectBitmap and to view a stored box in the rotated frame.
 */
package app.face.detect.util;

import android.graphics.Matrix;

public class MatrixUtils {
    public static final TfLogger logger = new TfLogger();

    public static Matrix createTransformMatrix(int origWidth, int origHeight, int targetWidth, int targetHeight, int orientation, boolean maintainAspectRatio){
        boolean doTransform = false;
        Matrix m1 = new Matrix();

        // With a non-zero orientation the image is rotated about its centre and re-centred on the
        // target at the end. With 0, neither translation is applied.
        if (orientation != 0){
            if (orientation % 90 != 0){
                logger.warn("Rotation of %d %% 90 != 0", orientation);
            }
            // 不管怎么样先转回去。
            m1.postTranslate(-origWidth / 2f, -origHeight / 2f);
            m1.postRotate(orientation);
            doTransform = true;
        }

        // 水平镜像。
        m1.postScale(-1, 1);


        boolean isHeightGreaterThanWidth = false;
        // True for 90 and 270, since (90+90)%180 = 0. For those angles the rotated image's width
        // is the source height.
        isHeightGreaterThanWidth = ((Math.abs(orientation) + 90) % 180) == 0;


        float origMajorSide = isHeightGreaterThanWidth ? origHeight : origWidth;
        float origMinorSide = isHeightGreaterThanWidth ? origWidth : origHeight;

        float scaleFactorMajor = targetWidth / origMajorSide;
        float scaleFactorMinor = targetHeight / origMinorSide;

        boolean doScale = false;
        if (origMajorSide != targetWidth || origMinorSide != targetHeight){
            // A uniform fit uses the smaller factor so the whole image fits. Example: 640×480 at
            // 90° into 320×320 gives factors 320/480 and 320/640, min 0.5, so the image becomes
            // 240×320 inside the target.
            if (maintainAspectRatio){
                scaleFactorMajor = Math.min(scaleFactorMajor, scaleFactorMinor);
                scaleFactorMinor = scaleFactorMajor;
                doScale = true;
            }else {
                doScale = true;
            }
        }
        if (doScale){
            m1.postScale(scaleFactorMajor, scaleFactorMinor);
        }
        if (doTransform){
            m1.postTranslate(targetWidth / 2f, targetHeight / 2f);
        }
        return m1;
    }
}
