// Stand-in for the wildma IDCardCamera library's ID-card camera (com.wildma.idcardcamera.camera.CameraActivity),
// which is not served from Maven Central and needs a camera device: instead of a preview it hands over a
// picture at once. The picture is the file a test put in nextPicture, or else a plain card image drawn here;
// it is written as a JPEG into the app's cache and returned, as the library does, under "image_path".
package com.wildma.idcardcamera.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CameraActivity extends Activity {
    /** The picture the "camera" takes next (a file); null: a drawn card image. */
    public static File nextPicture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int takeType = getIntent().getIntExtra("take_type", 1);
        File out = new File(getCacheDir(), "idcard_" + takeType + "_" + System.currentTimeMillis() + ".jpg");
        try {
            if (nextPicture != null) {
                copy(nextPicture, out);
            } else {
                draw(takeType, out);
            }
            setResult(RESULT_OK, new Intent().putExtra("image_path", out.getAbsolutePath()));
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    static void copy(File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from); OutputStream os = new FileOutputStream(to)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                os.write(buf, 0, n);
            }
        }
    }

    static void draw(int takeType, File to) throws IOException {
        Bitmap card = Bitmap.createBitmap(856, 540, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(card);
        canvas.drawColor(Color.rgb(230, 236, 245));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(48f);
        canvas.drawText(takeType == 2 ? "ID card (back)" : "ID card (front)", 40f, 100f, paint);
        try (OutputStream os = new FileOutputStream(to)) {
            card.compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
    }
}
