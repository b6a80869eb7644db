/*
 * Shares one legacy Camera and its CameraInfo through static fields across the app. ensureCamera
 * reuses an open camera or else opens the first back-facing one, then a front-facing one;
 * CameraPreview calls it when built and starts the preview once its surface exists. takePicture
 * hands the JPEG to decodePicture, which rotates it to the current display orientation and passes
 * it to the caller's callback. After release, takePicture returns false and the size getters
 * return 0 until a camera is opened again.
 */
package com.minetro.fofo;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

public class CameraHelper {
    static Camera camera;
    static CameraInfo cameraInfo;

    @SuppressLint("ViewConstructor")
    static class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
        SurfaceHolder holder;

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            if (this.holder.getSurface() == null) return;
            try {
                camera.stopPreview();
            } catch (Exception e) {
                // ignore: tried to stop a non-existent preview
            }
            // Restarting through surfaceCreated binds the preview to this view's holder again and
            // starts it after the stop above.
            surfaceCreated(holder);
        }

        public CameraPreview() {
            super(Main.activity);
            // If no camera opens, camera stays null; the calls in surfaceCreated and
            // surfaceChanged then throw into their catch blocks and the preview stays blank.
            ensureCamera();
            holder = getHolder();
            holder.addCallback(this);
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {

        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            try {
                camera.setPreviewDisplay(this.holder);
                camera.startPreview();
            } catch (Exception e) {
                // ignore: camera not available or preview failed
            }
        }
    }

    interface PictureCallback {
        void onCaptured(Bitmap bitmap);
    }

    static int getDisplayOrientation(boolean flipped) {
        int rotation = Main.activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int result;
        // A front camera with flipped set uses the mirrored formula, e.g. orientation 270 at
        // rotation 90 gives (270+90)%360=0, then (360-0)%360=0; otherwise a back camera at
        // orientation 90 with rotation 270 gives (90-270+360)%360=180. This reads cameraInfo, so a
        // camera must be open.
        if (flipped && cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
            result = (cameraInfo.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            result = (cameraInfo.orientation - degrees + 360) % 360;
        }

        return result;
    }

    private static void decodePicture(PictureCallback callback, byte[] data, Camera camera) {
        Bitmap photo = null;
        try {
            photo = BitmapFactory.decodeByteArray(data, 0, data.length);
            Matrix matrix = new Matrix();
            matrix.postRotate(getDisplayOrientation(false));
            photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);
        } catch (Exception ignored) {}
        // The callback always runs: it gets null when decoding failed, or the unrotated bitmap
        // when only the rotation step threw.
        callback.onCaptured(photo);
    }

    static boolean ensureCamera() {
        return camera != null || openCamera(CameraInfo.CAMERA_FACING_BACK) || openCamera(CameraInfo.CAMERA_FACING_FRONT);
    }

    static boolean openCamera(int cameraFacing) {
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            CameraInfo cameraInfo = new CameraInfo();
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == cameraFacing) {
                try {
                    // Camera.open throws when the camera is in use or missing; the catch below
                    // then moves on to the next matching index.
                    camera = Camera.open(i);
                    if (camera == null) {
                        continue;
                    }
                    // The static field is set before setDisplayOrientation because
                    // getDisplayOrientation reads it; the loop's local of the same name shadows
                    // it.
                    CameraHelper.cameraInfo = cameraInfo;
                    camera.setDisplayOrientation(getDisplayOrientation(true));
                    Camera.Parameters params = camera.getParameters();
                    params.setJpegQuality(100);
                    List<Size> sizes = params.getSupportedPictureSizes();
                    Size pictureSize = null;
                    for (int s = 0; s < sizes.size(); s++) {
                        Size size = sizes.get(s);
                        // Picks a size at least 1024 in both dimensions that is strictly smaller
                        // in both than the current pick, so list order matters: from 4000x3000,
                        // 1280x1024, 2048x1536 it ends with 1280x1024. If no size reaches 1024 in
                        // both, the camera's default size stays.
                        if (size.width >= 1024 && size.height >= 1024 && (pictureSize == null || pictureSize.width > size.width && pictureSize.height > size.height))
                            pictureSize = size;
                    }
                    if (pictureSize != null)
                        params.setPictureSize(pictureSize.width, pictureSize.height);
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    try {
                        // A rejected parameter set, such as one with an unsupported focus mode, is
                        // ignored, so the camera still counts as opened.
                        camera.setParameters(params);
                    } catch (Exception ignored) {
                    }
                    return true;
                }
                catch (Exception ignored) {
                    // camera hardware not available or in use
                }
            }
        }
        cameraInfo = null;
        return false;
    }

    static boolean takePicture(PictureCallback callback) {
        if (camera == null)
            return false;
        try {
            camera.takePicture(null, null, (data, cam) -> decodePicture(callback, data, cam));
        } catch (RuntimeException e) {
            // the platform refuses a capture without a running preview or during another capture
            return false;
        }
        return true;
    }

    static void release() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
        cameraInfo = null;
    }

    static int getPictureHeight() {
        if (camera == null)
            return 0;
        // Reads the live parameters on each call, so it reports the size chosen in openCamera, or
        // the default if none was set.
        return camera.getParameters().getPictureSize().height;
    }

    static int getPictureWidth() {
        if (camera == null)
            return 0;
        return camera.getParameters().getPictureSize().width;
    }
}
