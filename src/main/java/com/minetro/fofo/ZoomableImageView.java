/*
 * Shows a bitmap full screen that can be dragged, pinched, double-tapped to zoom and tapped once
 * to fade away. imageRect is where the bitmap is drawn and currentRect is the target. Drags and
 * pinches set both at once, while a double tap sets only currentRect and a 20 ms Timer eases
 * imageRect toward it on the timer's thread. Rectangles are reworked as arrays of left, top, width
 * and height through scaleAround and clampOffset. A single tap waits 300 ms in tapTimer so that a
 * second tap can cancel the dismiss.
 */
package com.minetro.fofo;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("ViewConstructor")
public class ZoomableImageView extends View {
    RectF currentRect, imageRect;
    Bitmap image;
    Paint paint;

    int tapCount, pointerCount;
    /**
     * downX and downY are moved to the finger focus after each applied move, so each move adds
     * only the change since the previous event.
     */
    float downX, downY, spread, lastSpread, viewWidth, viewHeight, focusX, focusY;
    boolean touching, moved, dismissed;
    public ZoomableImageView(Context context, Bitmap bmp, int id, int width, int height) {
        super(context);
        image = bmp;
        viewWidth = width;
        viewHeight = height;
        paint = new Paint();
        paint.setFilterBitmap(true);

        // Fits the bitmap inside the view at full width, or at full height if that is too tall.
        // Example: a 2000x1000 image in a 1000x1500 view becomes 1000x500 with its top at 500.
        int newWidth = width, newHeight = image.getHeight() * newWidth / image.getWidth();
        if (newHeight > height) {
            newHeight = height;
            newWidth = image.getWidth() * newHeight / image.getHeight();
        }

        currentRect = new RectF((width - newWidth) / 2, (height - newHeight) / 2, (width + newWidth) / 2, (height + newHeight) / 2);
        imageRect = new RectF(currentRect);
        setBackgroundColor(Color.BLACK);
        setClickable(true);
        setId(id);
    }

    float smoothValue(float targetValue, float currentValue) {
        // Moves a quarter of the way to the target per call and snaps once within 2 pixels; from 0
        // toward 100 it gives 25, 43.75, 57.8 and so on.
        float diff = Math.abs(targetValue - currentValue);
        if (diff < 2) return targetValue;
        return (targetValue + currentValue * 3) / 4;
    }

    void dismiss() {
        // The flag stops a second dismiss from restarting the fade; both timers stop first so no
        // frame or tap fires during it.
        if (dismissed) return;
        dismissed = true;
        cancelTapTimer();
        stopAnimation();
        animate().setDuration(200).alpha(0).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                ((ViewGroup)getParent()).removeView(ZoomableImageView.this);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    /**
     * Positive offsets are cut to 0; a side shorter than the view is centered, and a longer one is
     * shifted so its far edge is not inside the view. Example: view width 1000, width 1500 and
     * left -600 give a right edge of 900, so left becomes -500.
     */
    void clampOffset(float [] values) {
        if (values[0] > 0) values[0] = 0;
        if (values[1] > 0) values[1] = 0;
        if (values[2] < viewWidth) {
            values[0] = (viewWidth - values[2]) / 2;
        } else if (values[0] + values[2] < viewWidth) {
            values[0] = viewWidth - values[2];
        }

        if (values[3] < viewHeight) {
            values[1] = (viewHeight - values[3]) / 2;
        } else if (values[1] + values[3] < viewHeight) {
            values[1] = viewHeight - values[3];
        }
    }

    void scaleAround(float[] rect, float scale, float pX, float pY) {
        rect[2] *= scale;
        rect[3] *= scale;
        // Shrinking below the view on both axes snaps the size to the fit size, so a scale of 0
        // resets the image to the fit.
        if (rect[2] < viewWidth && rect[3] < viewHeight) {
            rect[2] = viewWidth;
            scale = rect[2] / image.getWidth();
            rect[3] = image.getHeight() * scale;
            if (rect[3] > viewHeight) {
                rect[3] = viewHeight;
                scale = rect[3] / image.getHeight();
                rect[2] = image.getWidth() * scale;
            }
        }

        // When the size is not snapped, the point under pX, pY stays under it: left 0, pX 500 and
        // scale 3 give left -1000.
        rect[0] = pX - (pX - rect[0]) * scale;
        rect[1] = pY - (pY - rect[1]) * scale;
    }

    Timer animTimer, tapTimer;
    /**
     * An interrupted animation freezes at the frame drawn, since the target is set to it. The UI
     * thread and the animation's timer thread both stop it, hence synchronized.
     */
    synchronized void stopAnimation() {
        if (animTimer != null) {
            animTimer.cancel();
            animTimer.purge();
            animTimer = null;
            currentRect.set(imageRect);
        }
    }

    void cancelTapTimer() {
        if (tapTimer != null) {
            tapTimer.cancel();
            tapTimer.purge();
            tapTimer = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawing uses imageRect alone; currentRect only steers the animation.
        canvas.drawBitmap(image, null, imageRect, paint);
    }

    long lastTapTime;
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float pointers;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN :
                // A new touch cancels a pending single-tap dismiss and any running zoom animation.
                cancelTapTimer();
                stopAnimation();
                long tapTime = System.currentTimeMillis();
                // A down within 300 ms of the previous down counts as a repeat, so the second tap
                // gives 1 and the third 2; a slower down resets to 0.
                if (tapTime - lastTapTime < 300) {
                    tapCount++;
                } else {
                    tapCount = 0;
                }

                moved = false;
                touching = true;
                lastSpread = 0;
                pointerCount = 1;
                lastTapTime = tapTime;
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves are ignored while a repeated tap is held, so a double tap never drags.
                if (tapCount > 0) break;
                pointers = event.getPointerCount();
                spread = 0;
                focusX = focusY = 0;
                for (int i = 0; i < pointers; i++) {
                    focusX += event.getX(i);
                    focusY += event.getY(i);
                }

                focusX /= pointers;
                focusY /= pointers;
                // spread is the mean distance of the fingers from their focus; with one finger it
                // is 0, so no scaling happens.
                for (int i = 0; i < pointers; i++) {
                    spread += Math.sqrt(Math.pow(event.getX(i) - focusX, 2) + Math.pow(event.getY(i) - focusY, 2));
                }

                spread /= pointers;
                // When a finger is added or lifted the focus jumps, so this event only resets the
                // anchor and the spread instead of moving the image.
                if (pointers != pointerCount) {
                    moved = true;
                    pointerCount = (int) pointers;
                } else {
                    float moveX = focusX - downX, moveY = focusY - downY;
                    // Example: at density 3 the focus must travel more than 15 pixels on either
                    // axis before dragging starts.
                    float moveThreshold = 5 * FotoManager.density;
                    if (!moved && (Math.abs(moveX) > moveThreshold || Math.abs(moveY) > moveThreshold)) {
                        moved = true;
                    }

                    if (moved) {
                        float [] newRect = { imageRect.left, imageRect.top, imageRect.width(), imageRect.height() };
                        newRect[0] += moveX;
                        newRect[1] += moveY;
                        // lastSpread is 0 right after a down, so a pinch scales only from the
                        // second move onward.
                        if (spread != lastSpread && lastSpread != 0) {
                            scaleAround(newRect, spread / lastSpread, focusX, focusY);
                        }

                        clampOffset(newRect);
                        currentRect.set(newRect[0], newRect[1], newRect[0] + newRect[2], newRect[1] + newRect[3]);
                        imageRect.set(currentRect);
                        invalidate();
                    }
                }

                if (moved) {
                    downX = focusX;
                    downY = focusY;
                    lastSpread = spread;
                }
                break;
            case MotionEvent.ACTION_UP:
                touching = false;
                if (tapCount > 0) {
                    // Only the second tap of a burst acts; later taps in the same burst do
                    // nothing.
                    if (tapCount != 1) break;
                    float [] moveRect = {imageRect.left, imageRect.top, imageRect.width(), imageRect.height()};
                    // If the image overflows the view on either axis the double tap resets to the
                    // fit size; otherwise it zooms three times around the tap point.
                    if (moveRect[2] > viewWidth || moveRect[3] > viewHeight) {
                        scaleAround(moveRect, 0, 0, 0);
                    } else {
                        scaleAround(moveRect, 3, downX, downY);
                    }

                    clampOffset(moveRect);
                    currentRect.set(moveRect[0], moveRect[1], moveRect[0] + moveRect[2], moveRect[1] + moveRect[3]);

                    // Any running animation is stopped first so that only one timer drives
                    // imageRect.
                    stopAnimation();
                    animTimer = new Timer();
                    animTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // The task stops once imageRect reaches currentRect or a finger is
                            // down again; it runs off the UI thread, hence postInvalidate.
                            if (touching || currentRect.equals(imageRect)) {
                                stopAnimation();
                                return;
                            }

                            imageRect.set(
                                smoothValue(currentRect.left, imageRect.left),
                                smoothValue(currentRect.top, imageRect.top),
                                smoothValue(currentRect.right, imageRect.right),
                                smoothValue(currentRect.bottom, imageRect.bottom)
                            );
                            postInvalidate();
                        }
                    }, 0, 20);
                } else if (!moved) {
                    // A plain tap waits 300 ms before dismissing, leaving time for a second down
                    // to cancel it as the start of a double tap; the dismiss is posted back to the
                    // UI thread.
                    tapTimer = new Timer();
                    tapTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            post(() -> {
                                AppUtils.playClickSound();
                                dismiss();
                            });
                        }
                    }, 300);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // Clearing touching keeps a later zoom animation from stopping on its first step.
                touching = false;
                break;
        }

        return true;
    }
}
