// Stand-in for the wildma IDCardCamera library's full-frame camera (passport pages), not served from Maven
// Central: like the CameraActivity stand-in it hands over a picture at once under "image_path".
package com.wildma.idcardcamera.camera;

public class FullCameraActivity extends CameraActivity {
}
