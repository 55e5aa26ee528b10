/*
 * Builds the two TensorFlow Lite models that FaceDetector.recognizeImage(Bitmap, int) drives. The
 * constructor obtains the model files in the external cache directory through Mint.extractModel
 * and checks NativeUtil.word before loading each model. It then memory-maps each file, wraps it in
 * a four-thread Interpreter with buffers sized from detectSize or alignSize, and deletes the file.
 * Last, it allocates the two reusable square bitmaps.
 */
package app.face.detect;

import app.face.detect.model.AlignModel;
import app.face.detect.model.BoxDetector;
import app.face.detect.model.DetectorException;
import app.face.detect.model.LandmarkModel;
import app.face.detect.util.TfLogger;

import android.content.Context;
import android.graphics.Bitmap;

import com.velmebex.ai.face.tflite.Mint;
import com.velmebex.ai.face.tflite.NativeUtil;
import com.velmebex.ai.face.tflite.TfliteFaceDetector;
import com.velmebex.livedetect.net.DetectClient;

import org.tensorflow.lite.Interpreter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class TfFaceDetector extends FaceDetector{

    public static final TfLogger logger = new TfLogger();

    public BoxDetector boxModel;
    public LandmarkModel landmarkModel;

    /**
     * Side of the square input of the box model and of detectBitmap. Changing it after
     * construction leaves the buffers and bitmaps at the old size.
     */
    public int detectSize = 320;
    public int alignSize = 160;

    public Bitmap detectBitmap = null;
    public Bitmap alignBitmap = null;

    /**
     * Static, so each new instance overwrites these paths for every instance.
     */
    public static String faceModelPath;
    public static String landmarkModelPath;

    public TfFaceDetector(Context context) throws DetectorException, IOException {
        this.detectSize = 320;
        this.alignSize = 160;

        faceModelPath = context.getExternalCacheDir().getAbsolutePath() + File.separator + "a1";
        landmarkModelPath = context.getExternalCacheDir().getAbsolutePath() + File.separator + "a2";
        // The files at these two paths are opened below, so they must exist once this call
        // returns.
        Mint.extractModel(DetectClient.INSTANCE.getValidToken(), context.getExternalCacheDir().getAbsolutePath() + File.separator + "temp", faceModelPath, landmarkModelPath);

        TfliteFaceDetector faceModel = new TfliteFaceDetector();
        // When NativeUtil.word returns "-1", construction stops with a DetectorException before
        // the model is loaded.
        if (NativeUtil.word(context).equals("-1")) {
            throw new DetectorException("\u672a\u6388\u6743,\u8bf7\u8054\u7cfb\u5ba2\u670d!");
        }
        MappedByteBuffer faceBuffer;
        // try-with-resources closes the channel. The read-only mapping stays usable after the
        // close.
        try (FileChannel faceChannel = new FileInputStream(new File(faceModelPath)).getChannel()) {
            faceBuffer = faceChannel.map(FileChannel.MapMode.READ_ONLY, 0L, faceChannel.size());
        }
        faceModel.inputSize = detectSize;
        try {
            Interpreter.Options options = new Interpreter.Options();
            options.setNumThreads(4);
            faceModel.tfliteInterpreter = new Interpreter(faceBuffer, options);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Four bytes per RGB channel per pixel: 320×320×3×4 = 1,228,800 bytes, direct and in
        // native order.
        faceModel.inputBuffer = ByteBuffer.allocateDirect(faceModel.inputSize * 1 * faceModel.inputSize * 3 * 4);
        faceModel.inputBuffer.order(ByteOrder.nativeOrder());
        faceModel.intValues = new int[faceModel.inputSize * faceModel.inputSize];
        faceModel.outputs = new float[1][4200][5];
        this.boxModel = faceModel;
        // The file is removed once it is mapped. The Interpreter works from the mapped buffer.
        deleteFile(faceModelPath);

        AlignModel alignModel = new AlignModel();
        if (NativeUtil.word(context).equals("-1")) {
            throw new DetectorException("\u672a\u6388\u6743,\u8bf7\u8054\u7cfb\u5ba2\u670d!");
        }
        MappedByteBuffer landmarkBuffer;
        try (FileChannel landmarkChannel = new FileInputStream(new File(landmarkModelPath)).getChannel()) {
            landmarkBuffer = landmarkChannel.map(FileChannel.MapMode.READ_ONLY, 0L, landmarkChannel.size());
        }
        alignModel.inputSize = alignSize;
        try {
            Interpreter.Options options = new Interpreter.Options();
            options.setNumThreads(4);
            alignModel.tfLite = new Interpreter(landmarkBuffer, options);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // 160×160×3×4 = 307,200 bytes, laid out as for the box model.
        alignModel.imgData = ByteBuffer.allocateDirect(alignModel.inputSize * 1 * alignModel.inputSize * 3 * 4);
        alignModel.imgData.order(ByteOrder.nativeOrder());
        alignModel.intValues = new int[alignModel.inputSize * alignModel.inputSize];
        alignModel.outputBox = new float[1][4];
        alignModel.outputPose = new float[1][3];
        alignModel.outputLandmarks = new float[1][136];
        this.landmarkModel = alignModel;
        deleteFile(landmarkModelPath);


        // Reused and redrawn by every recognizeImage call. Recognition.bitmap points at
        // detectBitmap, so it changes with the next frame.
        this.detectBitmap = Bitmap.createBitmap(detectSize, detectSize, Bitmap.Config.ARGB_8888);
        this.alignBitmap = Bitmap.createBitmap(alignSize, alignSize, Bitmap.Config.ARGB_8888);
    }

    /**
     * Returns true only when the path is an existing regular file that was deleted. A missing path
     * or a directory gives false.
     */
    public static boolean deleteFile(String filePath) {
        File file = new File(filePath);
        if (file.exists() && file.isFile()) {
            return file.delete();
        }
        return false;
    }

}
