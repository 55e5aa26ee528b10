/*
 * Hosts FaceVerifyView full screen. Results are forwarded to the callback held by DetectClient,
 * and the activity closes once success arrives. onCreate sets up the view and starts verification,
 * and the view's pause and resume are driven by the activity's own lifecycle.
 */
package com.velmebex.livedetect.view;

import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.velmebex.face.R;
import com.velmebex.livedetect.net.DetectClient;

import java.util.List;

public class LivenessActivity extends AppCompatActivity{

    public FaceVerifyView faceVerifyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_biopsy);

        Toolbar title = findViewById(R.id.tb_biopsy);
        setSupportActionBar(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        faceVerifyView = findViewById(R.id.cameraConnectionView);

        FaceVerifyView.VerifyResultListener resultCallback = DetectClient.INSTANCE.getMResultCallBack();
        // The wrapper is needed so that finish() runs after success even when no callback is set
        // in DetectClient.
        faceVerifyView.setOnVerifyComplete(new FaceVerifyView.VerifyResultListener() {
            @Override
            public void result(DetectAction step, Boolean isTimeout) {
                if (resultCallback != null) {
                    resultCallback.result(step, isTimeout);
                }
            }

            @Override
            public void success(List<Bitmap> bitmaps) {
                if (resultCallback != null) {
                    resultCallback.success(bitmaps);
                }
                finish();
            }
        });
        faceVerifyView.init(this);
        // onResume runs after this and refresh clears the state listener, but the bind that
        // startVerify schedules two seconds later sets it again.
        faceVerifyView.startVerify();
    }

    @Override
    public void onPause() {
        super.onPause();
        faceVerifyView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the preview's background threads and resets the detector's flags and callbacks
        // through refresh.
        faceVerifyView.onResume();
    }
}
