/*
 * Runs a TensorFlow Lite face detector on a bitmap and returns at most one face box. The caller
 * must first set inputSize, intValues, inputBuffer and tfliteInterpreter. recognizeImage copies
 * the pixels into inputBuffer as float RGB, runs the interpreter into a [1,4200,5] array and
 * scales each box by inputSize. It then keeps boxes above 0.7 confidence, narrows them to the best
 * three and returns the top one after a second sort. Each call replaces the outputs field.
 */
package com.velmebex.ai.face.tflite;

import app.face.detect.util.TfLogger;
import app.face.detect.model.BoxDetector;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Trace;

import org.tensorflow.lite.Interpreter;

import java.lang.reflect.Array;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TfliteFaceDetector implements BoxDetector {
   public static final TfLogger LOGGER = new TfLogger();

   public int inputSize;  //模型输入图片大小
   /**
    * Scratch pixel array: getPixels writes width*height ints into it, so it must be at least that
    * long, and the loop reads it as inputSize rows of inputSize pixels.
    */
   public int[] intValues;

   public float[][][] outputs;
   /**
    * Must hold inputSize*inputSize*3 floats, that is 12 bytes per pixel; the rewind before filling
    * lets the same buffer serve every call.
    */
   public ByteBuffer inputBuffer;
   public Interpreter tfliteInterpreter;


   @Override
   public List<BoxDetector.DetectionResult> recognizeImage(Bitmap croppedBitmap) {
      Trace.beginSection("recognizeImage");
      //第一步：数据预处理
      Trace.beginSection("preprocessBitmap");
      // The row stride is the bitmap width while the loop indexes rows by inputSize, so the bitmap
      // is expected to be inputSize pixels wide.
      croppedBitmap.getPixels(intValues, 0, croppedBitmap.getWidth(), 0, 0, croppedBitmap.getWidth(), croppedBitmap.getHeight());

      ((Buffer) inputBuffer).rewind();
      for (int i = 0; i < inputSize; ++i) {
         for (int j = 0; j < inputSize; ++j) {
            int pixelValue = intValues[i * inputSize + j];

            // 0xAARRGGBB，ARGB 总长度为 int 的 4 个字节长度，分别是 8 个 bit：
            //AA 表示透明通道 alpha 值，范围是 0~255，0 表示全透明，255 表示不透明；
            //RR 表示红色通道，范围是 0~255，0 表示不着色，255 表示最亮；
            //GG 表示绿色通道，同 R；
            //BB 表示蓝色通道，同 R。
            // 右移之后再和 0xFF 进行与运算，只取得对应通道 8 个 bit 的值；
            // 蓝色本身是最低 8 位，所以直接和 0xFF 进行与运算。
            // 从 int 中分别取出 RGB 数据之后，再分别存入 ByteBuffer 中

            inputBuffer.putFloat(((pixelValue >> 16) & 0xFF));
            // Alpha is dropped and channels stay in 0..255 without scaling, e.g. pixel 0xFF102030
            // writes 16.0, 32.0, 48.0 in R, G, B order.
            inputBuffer.putFloat(((pixelValue >> 8) & 0xFF));
            inputBuffer.putFloat((pixelValue & 0xFF));
         }
      }
      Trace.endSection(); // preprocessBitmap

      // Copy the input data into TensorFlow.
      Trace.beginSection("feed");
      int NUM_DETECTIONS = 4200;
      outputs = (float[][][]) Array.newInstance(float.class, 1, NUM_DETECTIONS, 5); //[1,4200,5]，每个框 4 个坐标和 1 个得分

      Object[] inputArray = {inputBuffer};
      Map<Integer, Object> outputMap = new HashMap<>();
      outputMap.put(0, outputs);
      Trace.endSection();

      // Run the inference call.
      Trace.beginSection("run");
      tfliteInterpreter.runForMultipleInputsOutputs(inputArray, outputMap); //运行预测
      Trace.endSection();

      final ArrayList<BoxDetector.DetectionResult> recognitions = new ArrayList<>(NUM_DETECTIONS);
      for (int i = 0; i < NUM_DETECTIONS; ++i) {
         // For example, with inputSize 320 an output coordinate of 0.25 becomes 80 pixels.
         final RectF detection =  //按输入图片大小还原坐标
                 new RectF(outputs[0][i][0] * inputSize,
                         outputs[0][i][1] * inputSize,
                         outputs[0][i][2] * inputSize,
                         outputs[0][i][3] * inputSize);

         // The id is the row index as a string, so ids stay distinct across the 4200 candidates.
         recognitions.add(new BoxDetector.DetectionResult("" + i, "face", outputs[0][i][4], detection));
      }
      LOGGER.info("recognitions len: " + recognitions.size());

      Trace.beginSection("filter");
      // We will limit the result to MINIMUM_CONFIDENCE, or if more than
      // MAX_RESULTS boxes found, return the top MAX_RESULTS only.
      final int MAX_RESULTS = 3;  //最多的
      final float MINIMUM_CONFIDENCE = 0.7f;
      final List<DetectionResult> confidenceRecognitions = new ArrayList<>(recognitions.size());

      //大于0.7的，添加到confidenceRecognitions里
      for (int i = 0; i < recognitions.size(); ++i) {
         // Strictly greater, so a score of exactly 0.7 is dropped.
         if (recognitions.get(i).confidence > MINIMUM_CONFIDENCE) {
            confidenceRecognitions.add(recognitions.get(i));
         }
      }
      LOGGER.info("confidenceRecognitions len: " + confidenceRecognitions.size());

      //对结果进行排序
      Collections.sort(confidenceRecognitions,
              new Comparator() {
                 @Override
                 public int compare(Object o1, Object o2) {
                    DetectionResult p1 = (DetectionResult) o1;
                    DetectionResult p2 = (DetectionResult) o2;
                    // Negating the comparison sorts by descending confidence, so the best three
                    // form the list's prefix.
                    return p1.confidence.compareTo(p2.confidence) * -1;
                 }
              });

      List<BoxDetector.DetectionResult> finalRecognitions = confidenceRecognitions;
      if (confidenceRecognitions.size() > MAX_RESULTS) {
         // subList is a view of the sorted list, so the next sort reorders those first three in
         // place within confidenceRecognitions.
         finalRecognitions = confidenceRecognitions.subList(0, MAX_RESULTS);
      }

      Collections.sort(finalRecognitions, new Comparator() {
         @Override
         public int compare(Object o1, Object o2) {
            DetectionResult p1 = (DetectionResult) o1;
            DetectionResult p2 = (DetectionResult) o2;

            // A second ordering of the kept boxes, by descending getEstimation, decides which one
            // is returned.
            int estimation = p1.getEstimation().compareTo(p2.getEstimation());
            return estimation * -1;
         }
      });
      Trace.endSection(); // filter
      Trace.endSection(); // "recognizeImage"
      if(!finalRecognitions.isEmpty()){
         // Only the first box after both sorts is returned; an empty list comes back when nothing
         // passed the threshold.
         return finalRecognitions.subList(0, 1);
      }else{
         return finalRecognitions;
      }
   }
}
