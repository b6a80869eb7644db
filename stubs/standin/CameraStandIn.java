// Stand-in for the device camera (android.hardware.Camera) under Robolectric, whose own shadow
// offers no camera and hands empty pictures. Registered in src/test/resources/robolectric.properties
// (shadows=standin.CameraStandIn); it takes precedence over Robolectric's ShadowCamera.
package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * One back camera (orientation 90) whose pictures are real JPEGs: the bytes of the file named by
 * the system property fofo.camera.jpeg, else a plain picture rendered at the chosen picture size.
 * Everything else is Robolectric's ShadowCamera.
 */
@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {
    public static final String JPEG_PROPERTY = "fofo.camera.jpeg";
    // Robolectric's stock list, replaced by this camera's own sizes
    private static final String STOCK_SIZES = "320x240,640x480,800x600";
    private static final String PICTURE_SIZES = "1600x1200,1280x1024,640x480";

    @RealObject
    private Camera camera;

    @Implementation
    protected static int getNumberOfCameras() {
        addBackCamera();
        return ShadowCamera.getNumberOfCameras();
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, CameraInfo cameraInfo) {
        addBackCamera();
        ShadowCamera.getCameraInfo(cameraId, cameraInfo);
    }

    @Implementation
    protected static Camera open(int cameraId) {
        addBackCamera();
        return ShadowCamera.open(cameraId);
    }

    // A test that added cameras of its own keeps them; the table is cleared between tests.
    private static void addBackCamera() {
        if (ShadowCamera.getNumberOfCameras() > 0) return;
        CameraInfo info = new CameraInfo();
        info.facing = CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        addCameraInfo(0, info);
    }

    @Implementation
    protected Camera.Parameters getParameters() {
        Camera.Parameters params = super.getParameters();
        if (STOCK_SIZES.equals(params.get("picture-size-values"))) {
            params.set("picture-size-values", PICTURE_SIZES);
            params.setPictureSize(1600, 1200);
            params.set("focus-mode-values", "auto,continuous-picture");
        }
        return params;
    }

    /**
     * Like a device: the preview stops, and the callbacks come later on the main looper, unless the
     * camera was released before the picture was done.
     */
    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               Camera.PictureCallback jpeg) {
        stopPreview();
        Camera.Size size = getParameters().getPictureSize();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (isReleased()) return;
            if (shutter != null) shutter.onShutter();
            // no raw buffer was added, so a device hands null
            if (raw != null) raw.onPictureTaken(null, camera);
            if (jpeg != null) jpeg.onPictureTaken(jpegBytes(size.width, size.height), camera);
        });
    }

    private static byte[] jpegBytes(int width, int height) {
        String path = System.getProperty(JPEG_PROPERTY);
        if (path != null) {
            try {
                return Files.readAllBytes(Paths.get(path));
            } catch (IOException | RuntimeException e) {
                // unreadable: fall back to a rendered picture
            }
        }
        return renderPicture(width, height);
    }

    // A sky, a sun, a house and a lawn, so crops and rotations can be seen.
    private static byte[] renderPicture(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawColor(Color.rgb(135, 190, 235));
        paint.setColor(Color.rgb(60, 150, 60));
        canvas.drawRect(0, height * 0.7f, width, height, paint);
        paint.setColor(Color.rgb(250, 210, 40));
        canvas.drawCircle(width * 0.8f, height * 0.2f, Math.min(width, height) * 0.1f, paint);
        paint.setColor(Color.rgb(180, 60, 50));
        canvas.drawRect(width * 0.2f, height * 0.4f, width * 0.5f, height * 0.7f, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        bitmap.recycle();
        return out.toByteArray();
    }
}
