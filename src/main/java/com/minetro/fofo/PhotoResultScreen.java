/*
 * A camera screen that runs a countdown, takes a picture, shows it in sepia and lets the user save
 * it, retake it or close the screen. createLayout builds a camera preview covered by two white
 * half-screen panels, 100 and 110, and onHelloDone starts a countdown that moves those panels once
 * per second. The last countdown slide sets this screen as its animation listener, so
 * onAnimationEnd triggers the capture and onCaptured replaces the preview with the result. Saving
 * writes a sepia JPEG once, then either pushes the send screen or uploads the photo to the reply
 * room.
 */
package com.minetro.fofo;

import android.animation.Animator;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;

public class PhotoResultScreen extends Screen implements Animator.AnimatorListener, CameraHelper.PictureCallback {
    /**
     * The captured picture, cropped to a square when the result is built.
     */
    Bitmap photo;
    /**
     * Starts at -1, so the first tick is 0; steps 1 to 3 move the panels and step 4 ends the
     * countdown.
     */
    int step;
    Map<String, Object> replyRoom;
    /**
     * Keeps repeated save taps from writing the JPEG again; buildLayout clears it.
     */
    boolean saved;
    /**
     * Created once, then emptied on each rebuild.
     */
    ViewGroup container;

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    /**
     * Only the final countdown slide attaches this listener. Posting runs the capture after the
     * animation callback has returned.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        screenLayout.post(this::takePicture);
    }

    private void takePicture() {
        CameraHelper.takePicture(this);
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    private void restoreLayout() {
        buildLayout(false);
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    /**
     * Reschedules itself every 1000 ms until step 4. With screenHeight 1600 and screenWidth 900
     * the gap is 350, so dy is 116, 233 and then 350. The top panel's translation becomes dy - 800
     * and the bottom panel's becomes 1600 - dy.
     */
    void animateCountdown() {
        step++;
        float dy = (int) ((float) ((screenHeight - screenWidth) / 2) * step / 3f);
        float dy0 = screenHeight / 2;
        // 100 is the top panel, 110 the bottom panel
        if (step >= 1 && step <= 3) {
            slideView(100, dy - dy0);
            slideView(110, screenHeight - dy);
        } else if (step == 4) {
            slideView(100, 0);
            slideViewAnimated(110, dy0, true);
            return;
        }
        screenLayout.postDelayed(this::animateCountdown, 1000);
    }

    @Override
    void onHide() {
        CameraHelper.release();
    }

    void requestStoragePermission() {
        Main.requestPermission(30, text("Permission needed to save foto to external storage."),
                this::onPermissionGranted);
    }

    /**
     * The sepia copy goes to storage, while the unfiltered square photo is what gets sent or
     * uploaded.
     */
    void onPermissionGranted() {
        if (!saved) {
            Bitmap sepia = ImageLoader.toSepia(photo);
            ImageLoader.saveJpeg(sepia, "fofo", FotoManager.buildPhotoFileName());
            saved = true;
        }
        // Without a room to reply in, the photo goes to the send screen. With one it is uploaded to
        // that room.
        if (replyRoom == null) {
            pushScreen(SendScreen.class, Transition.RIGHT, photo);
        } else {
            showEmpty();
            ServerApi.uploadPhoto(photo, FotoManager.getRoomKey(replyRoom), new ServerApi.Callback() {
                @Override
                public void onError(String url, int requestCode, int error) {
                    hideWaiter(() -> this.retry());
                }

                private void retry() {
                    FotoManager.showTryAgain(PhotoResultScreen.this);
                }

                @Override
                public void onSuccess(String url, int requestCode, JsonWrapper json) {
                    // The reply from the server is stored with the bitmap, and the refresh and
                    // reload flags are set before the screen closes.
                    FotoManager.saveBitmap(photo, json);
                    FotoManager.setNeedsRefresh(true);
                    FotoManager.setNeedsReload(true);
                    hideWaiter(() -> this.close());
                }

                private void close() {
                    popScreen();
                }
            });
        }
    }

    /**
     * Releases the camera, moves both panels out of view and shows a sepia copy of the squared
     * photo at full screen width. The buttons are one cell high, and each icon is 0.7 of a cell,
     * placed half a cell in from the screen edges.
     */
    void buildContent() {
        container.removeAllViews();
        CameraHelper.release();
        slideView(100, -(screenHeight / 2));
        slideView(110, screenHeight);
        if (photo != null) {
            photo = ImageLoader.cropSquare(photo);
            float h = FotoManager.cellSize;
            float dd = h / 2;
            AppUtils.addScaledBitmap(container, ImageLoader.toSepia(photo), screenWidth / 2, screenHeight / 2, screenWidth);
            // 210 retake, 220 close, 200 save
            AppUtils.addButton(container, 210, 0, 0, screenWidth / 2, h, Color.WHITE, this, false);
            AppUtils.addButton(container, 220, screenWidth / 2, 0, screenWidth / 2, h, Color.WHITE, this, false);
            AppUtils.addButton(container, 200, 0, screenHeight - h, screenWidth, h, 0xFFE7295F, this, false);
            AppUtils.addImageResource(container, R.drawable.retake, dd, dd, 0.7f * h);
            AppUtils.addImageResource(container, R.drawable.close, screenWidth - dd, dd, 0.7f * h);
            AppUtils.addImageResource(container, R.drawable.wcheck, screenWidth / 2, screenHeight - dd, 0.7f * h);
        }
    }

    void startCountdown() {
        step = -1;
        hidePanels();
        animateCountdown();
    }

    @Override
    public void onCaptured(Bitmap bitmap) {
        photo = bitmap;
        screenLayout.post(this::buildContent);
    }

    @Override
    void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case 210:
                closePanelsAndRetake();
                break;
            case 200:
                requestStoragePermission();
                break;
            case 220:
                popScreen();
                break;
        }
    }

    /**
     * Sizes the camera preview to the picture's aspect ratio and covers the strips above and below
     * the centred square with 80% black. saved is cleared so the next picture can be stored.
     */
    void buildLayout(boolean created) {
        saved = false;
        screenLayout.setBackgroundColor(Color.BLACK);
        float extra = (screenHeight - screenWidth) / 2;
        float hh = screenHeight / 2;
        if (container == null) {
            container = AppUtils.addColorPanel(screenLayout, 0, 0, screenWidth, screenHeight, Color.TRANSPARENT);
        } else container.removeAllViews();
        CameraHelper.CameraPreview cameraPreview = new CameraHelper.CameraPreview();
        float pictureHeight = CameraHelper.getPictureHeight();
        float pictureWidth = CameraHelper.getPictureWidth();
        // For example, a 1920x1080 picture on a 1080-wide screen gives a 1080x1920 preview. On a
        // 1600-high screen that is capped to 900x1600 and centred.
        float previewWidth = screenWidth;
        float previewHeight = (int) (screenWidth * pictureWidth / pictureHeight);
        if (previewHeight > screenHeight) {
            // too tall
            previewHeight = screenHeight;
            previewWidth = (int) (pictureHeight * screenHeight / pictureWidth);
        }
        cameraPreview.setX((screenWidth - previewWidth) / 2f);
        cameraPreview.setY((screenHeight - previewHeight) / 2f);
        container.addView(cameraPreview, (int) previewWidth, (int) previewHeight);
        AppUtils.addColorPanel(container, 0, 0, screenWidth, extra, Color.BLACK).setAlpha(0.8f);
        AppUtils.addColorPanel(container, 0, screenHeight - extra, screenWidth, extra, Color.BLACK).setAlpha(0.8f);
        if (created) {
            // These panels sit on screenLayout, not in the container, so clearing the container
            // leaves them in place.
            AppUtils.addColorPanel(screenLayout, 0, 0, screenWidth, hh, Color.WHITE).setId(100);
            AppUtils.addColorPanel(screenLayout, 0, hh, screenWidth, hh, Color.WHITE).setId(110);
        } else startCountdown();
    }

    void hidePanels() {
        slideView(100, -screenHeight / 2);
        slideView(110, screenHeight);
    }

    void slideView(int id, float y) {
        slideViewAnimated(id, y, false);
    }

    /**
     * bringToFront keeps the panel above the preview. Passing false clears any listener, so only
     * the final slide reaches onAnimationEnd.
     */
    void slideViewAnimated(int id, float y, boolean notifyListener) {
        View pane = screenLayout.findViewById(id);
        if (pane == null) return;
        pane.bringToFront();
        pane.animate().translationY(y).setDuration(100).setListener(notifyListener ? this : null);
    }

    @Override
    void onResult(int request, boolean success, boolean always) {
        if (!success) {
            return;
        }
        if (request == 9000) {
            Main.openAppSettings();
        }
    }

    /**
     * Waits 500 ms for the panels to settle before restoreLayout rebuilds the preview and restarts
     * the countdown.
     */
    void closePanelsAndRetake() {
        slideView(100, 0);
        slideView(110, screenHeight / 2);
        screenLayout.postDelayed(this::restoreLayout, 500);
    }

    @Override
    void createLayout() {
        super.createLayout();
        // The argument is the room to reply in, or null.
        replyRoom = (Map<String, Object>) argument;
        buildLayout(true);
    }

    @Override
    void onHelloDone() {
        super.onHelloDone();
        screenLayout.postDelayed(this::startCountdown, 500);
    }
}
