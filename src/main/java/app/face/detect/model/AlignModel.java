package app.face.detect.model;

import android.graphics.Bitmap;
import android.graphics.PointF;

import org.tensorflow.lite.Interpreter;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * TFLite landmark model run on the face cropped and scaled to inputSize x inputSize (TfFaceDetector
 * sets every field). Its three outputs are the face box (4), the head pose (3: pitch, yaw, roll)
 * and 68 landmarks as x,y pairs in fractions of the input size.
 */
public class AlignModel implements LandmarkModel {
    public int inputSize;
    public Interpreter tfLite;
    public ByteBuffer imgData;
    public int[] intValues;
    public float[][] outputBox;
    public float[][] outputPose;
    public float[][] outputLandmarks;

    /** Runs the model on the aligned bitmap (exactly inputSize square) and returns its landmarks. */
    public List<LandmarkPoint> align(Bitmap bitmap) {
        bitmap.getPixels(intValues, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        ((Buffer) imgData).rewind();
        // Same input layout as the face-box model: R, G, B as raw 0-255 floats, alpha dropped.
        for (int i = 0; i < inputSize; ++i) {
            for (int j = 0; j < inputSize; ++j) {
                int pixelValue = intValues[i * inputSize + j];
                imgData.putFloat((pixelValue >> 16) & 0xFF);
                imgData.putFloat((pixelValue >> 8) & 0xFF);
                imgData.putFloat(pixelValue & 0xFF);
            }
        }
        Map<Integer, Object> outputMap = new HashMap<>();
        outputMap.put(0, outputBox);
        outputMap.put(1, outputPose);
        outputMap.put(2, outputLandmarks);
        tfLite.runForMultipleInputsOutputs(new Object[]{imgData}, outputMap);

        int count = outputLandmarks[0].length / 2;
        List<LandmarkPoint> points = new ArrayList<>(count);
        for (int k = 0; k < count; k++) {
            points.add(new LandmarkPoint(new PointF(outputLandmarks[0][2 * k] * inputSize, outputLandmarks[0][2 * k + 1] * inputSize)));
        }
        return points;
    }
}
