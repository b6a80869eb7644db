/*
 * Lets the user pick who receives a send: gender toggles, a minimum and maximum age on two scroll
 * pickers, and a distance level from 1 to 3. The screen argument selects the payload: a Bitmap is
 * uploaded as a new photo, a Map is resent as existing sight data. Tapping send runs location
 * permission, then storage permission, then saveAndSend, which stores the choices in prefs,
 * resolves the location and finally calls uploadSight. For non-premium users, future times in
 * prefs ff_dAL and ff_dLL lock the age row and the distance row behind clickable overlay panels.
 * While either lock is active, a one-second timer redraws those panels' countdowns.
 */
package com.minetro.fofo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class SendScreen extends Screen implements ScrollPicker.Listener
{
    /**
     * Set only when the argument is a Bitmap; uploadSight uses it when sightData is null.
     */
    Bitmap photo;
    /**
     * Set only when the argument is a Map; when non-null, uploadSight resends it instead of
     * uploading photo.
     */
    Map<String, Object> sightData;

    /**
     * Index 0 is the minimum-age picker and index 1 the maximum; onSelected keeps the minimum no
     * greater than the maximum.
     */
    ScrollPicker [] pickers;

    /**
     * Created in onShow only when a lock is active, and cancelled and cleared in onHide.
     */
    Timer timer;
    boolean sightLocked;
    boolean cityLocked;
    /**
     * Epoch milliseconds read from prefs in createLayout; stays 0 for premium users because the &&
     * there short-circuits before the assignment.
     */
    long sightLockUntil;
    long cityLockUntil;

    /**
     * createLayout turns both-false into both-true, but the toggle buttons can still clear both
     * afterwards.
     */
    boolean girlSelected;
    boolean boySelected;
    /**
     * Initial picker selections only; saveAndSend reads the pickers themselves, not these fields.
     */
    int minAge;
    int maxAge;
    /**
     * 1, 2 or 3, matching buttons 140, 150 and 160; a stored 0 is replaced by 3.
     */
    int distance;

    /**
     * Computed in createLayout and reused by every redraw to place icons and lock panels.
     */
    float topRowHeight;
    float bottomRowHeight;

    /**
     * First step of the send chain, using request code 20; the callback continues with
     * onLocationPermission.
     */
    void requestLocationPermission()
    {
        Main.requestPermission(20, text("Permission needed to get location information"), () ->
        {
            onLocationPermission();
        });
    }

    void onLocationPermission()
    {
        requestStoragePermission();
    }

    void requestStoragePermission()
    {
        // Request code 30; its callback performs the actual save and upload.
        Main.requestPermission(30, text("Permission needed to save foto to external storage."), () ->
        {
            saveAndSend();
        });
    }

    /**
     * Persists the choices so the next createLayout restores them. A locked section is stored with
     * its unrestricted defaults instead of picker values: ages 0 and 130, distance 3.
     */
    void saveAndSend()
    {
        // Save values
        AppUtils.setIntPref("ff_sGO", girlSelected ? 1 : 0);
        AppUtils.setIntPref("ff_sBO", boySelected ? 1 : 0);
        // The parse relies on onClick having checked that both pickers have a selection, and on
        // the items being the decimal strings "0" to "130".
        AppUtils.setIntPref("ff_sMBY", sightLocked ? 0 : Integer.parseInt((String) pickers[0].getSelectedItem()));
        AppUtils.setIntPref("ff_sXBY", sightLocked ? 130 : Integer.parseInt((String)pickers[1].getSelectedItem()));
        AppUtils.setIntPref("ff_sA", cityLocked ? 3 : distance);

        // Start upload and location retrieval
        showEmpty();
        // Upload waits until the location has been resolved; uploadSight is passed as the
        // continuation.
        FotoManager.resolveLocation(this::uploadSight);
    }

    /**
     * Picks the resend path when the screen was opened with sight data, otherwise the photo upload
     * path; both hide the waiter before navigating or showing an error.
     */
    void uploadSight()
    {
        if(sightData != null)
        {
            // On success, marks the feed for refresh and reload, then pops this screen once the
            // waiter is hidden.
            ServerApi.postResend(sightData, new ServerApi.Callback()
            {
                @Override
                public void onSuccess(String url, int requestCode, JsonWrapper json)
                {
                    FotoManager.setNeedsRefresh(true);
                    FotoManager.setNeedsReload(true);
                    // Hide & pop back
                    hideWaiter(() ->
                    {
                        goBack();
                    });
                }

                @Override
                public void onError(String url, int requestCode, int error)
                {
                    hideWaiter(() ->
                    {
                        showErrorFor(error);
                    });
                }

                private void goBack()
                {
                    popScreen();
                }
                private void showErrorFor(int error)
                {
                    showError(error);
                }
            });
        }
        else
        {
            // On success, saves the bitmap together with the server JSON, marks a refresh, removes
            // PhotoResultScreen from the stack, then pops the top screen with a vertical flip.
            ServerApi.uploadPhoto(photo, null, new ServerApi.Callback()
            {
                @Override
                public void onSuccess(String url, int requestCode, JsonWrapper json)
                {
                    FotoManager.saveBitmap(photo, json);
                    FotoManager.setNeedsRefresh(true);
                    removeScreen(PhotoResultScreen.class);
                    hideWaiter(() ->
                    {
                        flip();
                    });
                }

                @Override
                public void onError(String url, int requestCode, int error)
                {
                    hideWaiter(() ->
                    {
                        showErrorFor(error);
                    });
                }

                private void flip()
                {
                    popTop(Transition.FLIPY);
                }
                private void showErrorFor(int error)
                {
                    showError(error);
                }
            });
        }
    }

    /**
     * Rebuilds the gender icons from scratch, with ids 500 to 530 removed first so repeated calls
     * never stack duplicates. Selected icons are tinted 0xffe7295f and unselected ones grey. A
     * check mark is hidden only on the side the other gender excludes: with girl=false and
     * boy=true, the girl check is skipped and the boy check is drawn in colour. With both false,
     * both checks show in grey.
     */
    void refreshGenderButtons()
    {
        float gap = FotoManager.cellSize;
        // Places the icons 55% of the way down the gender row, which starts below the header strip
        // of height gap.
        float top  = gap + (topRowHeight * 0.55f);
        AppUtils.removeAllViewsWithId(screenLayout, 510);
        AppUtils.removeAllViewsWithId(screenLayout, 500);
        AppUtils.removeAllViewsWithId(screenLayout, 530);
        AppUtils.removeAllViewsWithId(screenLayout, 520);
        AppUtils.addTintedImageResource(screenLayout, R.drawable.girl, screenWidth * 0.31f, top, gap * 1.4f, girlSelected ? 0xffe7295f : 0xffcccccc).setId(500);
        AppUtils.addTintedImageResource(screenLayout, R.drawable.boy, screenWidth * 0.69f, top, gap * 1.4f, boySelected ? 0xffe7295f : 0xffcccccc).setId(510);
        if(!boySelected || girlSelected)
            AppUtils.addTintedImageResource(screenLayout, R.drawable.check, screenWidth * 0.31f, top - gap * 0.75f, gap * 0.3f, girlSelected ? 0xffe7295f : 0xffcccccc).setId(520);
        if(!girlSelected || boySelected)
            AppUtils.addTintedImageResource(screenLayout, R.drawable.check, screenWidth * 0.69f, top - gap * 0.75f, gap * 0.3f, boySelected ? 0xffe7295f : 0xffcccccc).setId(530);
    }

    /**
     * Codes 30 and 33 get specific messages and every other code gets a generic retry message. The
     * popup uses id 0, so onResult ignores its answer.
     */
    void showError(int error)
    {
        String text = null;
        switch (error)
        {
            case 30: // user was reported
                text = text("Sending a new sight is restricted as a penalty for being reported.");
                break;
            case 33: // too many unmatched rooms
                text = text("Maximum number of unmatched rooms reached. Please try again later.");
                break;
            default:
                text = text("Try again later.");
                break;
        }
        if(text != null)
            showPopup(0, text, text("OK"), null);
    }

    /**
     * Only positive answers act, and only id 9000 does anything, opening the app settings.
     */
    @Override
    void onResult(int id, boolean positive, boolean cancel)
    {
        if(!positive)
            return;
        switch (id)
        {
            case 9000:
                Main.openAppSettings();
                break;
        }
    }

    @Override
    void onClick(View v)
    {
        int id = v.getId();
        switch (id)
        {
            // Sending is silently ignored without an argument or without a selection in both
            // pickers.
            case 100: // send
                // Ensure we have valid data to send
                if(argument == null ||
                    pickers[0].getSelectedItem() == null ||
                        pickers[1].getSelectedItem() == null)
                    return;
                requestLocationPermission();
                break;
            case 110: // back
                popScreen();
                break;
            case 120: // girl
                girlSelected = !girlSelected;
                refreshGenderButtons();
                break;
            case 130: // boy
                boySelected = !boySelected;
                refreshGenderButtons();
                break;
            // Each distance button only sets the level and redraws the row; while cityLocked, the
            // clickable panel 310 covers these buttons.
            case 140: // 1 city
            {
                distance = 1;
                drawCityRow();
            }
            break;
            case 150: // 2 country
            {
                distance = 2;
                drawCityRow();
            }
            break;
            case 160: // 3 planet
            {
                distance = 3;
                drawCityRow();
            }
            break;
        }
    }

    /**
     * Moves the other picker when a change would invert the range. Setting the minimum to 40 while
     * the maximum is 30 selects "40" on the maximum picker. Setting the maximum to 20 while the
     * minimum is 25 selects "20" on the minimum picker.
     */
    @Override
    public void onSelected(ScrollPicker picker)
    {
        Object obj = picker.getSelectedItem();
        if(obj == null)
            return;
        int val = Integer.parseInt((String)obj);
        if(picker == pickers[0] )
        {
            obj = pickers[1].getSelectedItem ();
            if (obj == null)
                return;
            if (val > Integer.parseInt((String) obj))
                pickers[1].selectItem(Integer.toString(val));
        }
        else
        {
            obj = pickers[0].getSelectedItem ();
            if (obj == null)
                return;
            if (val < Integer.parseInt((String) obj))
                pickers[0].selectItem(Integer.toString(val));
        }
    }

    /**
     * Redraws the distance icons, ids 540 to 570, centred vertically in the third row; icons up to
     * the chosen level are coloured. The marker x is screenWidth × (distance × 0.3 − 0.1), giving
     * 0.2, 0.5 and 0.8 for levels 1 to 3, under the matching icon.
     */
    @SuppressLint("DefaultLocale")
    void drawCityRow()
    {
        float gap = FotoManager.cellSize;
        float top  = gap + topRowHeight + bottomRowHeight + (topRowHeight / 2);
        AppUtils.removeAllViewsWithId(screenLayout, 540);
        AppUtils.removeAllViewsWithId(screenLayout, 550);
        AppUtils.removeAllViewsWithId(screenLayout, 560);
        AppUtils.removeAllViewsWithId(screenLayout, 570);
        AppUtils.addTintedImageResource(screenLayout, R.drawable.city, screenWidth * 0.2f, top, gap * 1.4f, 0xffe7295f).setId(540);
        AppUtils.addTintedImageResource(screenLayout, R.drawable.country, screenWidth / 2, top, gap * 1.4f, distance >= 2 ? 0xffe7295f : 0xffcccccc).setId(550);
        AppUtils.addTintedImageResource(screenLayout, R.drawable.world, screenWidth * 0.8f, top, gap * 1.4f, distance >= 3 ? 0xffe7295f : 0xffcccccc).setId(560);
        AppUtils.addTintedImageResource(screenLayout, R.drawable.radio, screenWidth * ((distance * 0.3f) - 0.1f), top - (gap * 0.6f), gap * 0.3f, 0xffe7295f).setId(570);
        if(cityLocked)
        {
            long now = System.currentTimeMillis();
            if(now < cityLockUntil)
            {
                // The panel is created once and reused on each timer tick: it is brought to the
                // front and emptied before the lock icon and countdown are redrawn.
                ViewGroup panel = screenLayout.findViewById(310);
                if (panel == null)
                {
                    panel = AppUtils.addColorPanel(screenLayout, 0, topRowHeight + gap + bottomRowHeight + 1, screenWidth, topRowHeight - 1, 0xf0ffffff);
                    panel.setId(310);
                    panel.setClickable(true); // to prevent clicks on buttons below
                }
                else
                {
                    panel.bringToFront();
                    panel.removeAllViews();
                }
                // Remaining seconds, formatted below as days:hh:mm:ss; for example 90061 s gives
                // 1:01:01:01.
                now = (cityLockUntil - now) / 1000;
                AppUtils.addTintedImageResource(panel, R.drawable.lock, screenWidth / 2, (topRowHeight / 2) - (FotoManager.gapSize * 0.8f), gap * 0.5f, 0xffe7295f);
                AppUtils.addSimpleText(panel, String.format("%d:%02d:%02d:%02d", now / (3600 * 24),  now / 3600 % 24, (now / 60) % 60, now % 60), screenWidth / 2, (topRowHeight / 2) + (FotoManager.gapSize * 0.6f), FotoManager.gapSize, 0xffe7295f, 1);
            }
            else
            {
                // Once the time has passed, the lock is cleared and the overlay removed; distance
                // keeps its forced value 3 until a button is tapped.
                cityLocked = false;
                AppUtils.removeAllViewsWithId(screenLayout, 310);
            }
        }
    }

    /**
     * Same countdown overlay as drawCityRow, but using panel 300 over the age-picker row.
     */
    @SuppressLint("DefaultLocale")
    void updateSightLock()
    {
        float gap = FotoManager.cellSize;
        if (sightLocked)
        {
            long now = System.currentTimeMillis();
            if (now < sightLockUntil)
            {
                ViewGroup panel = screenLayout.findViewById(300);
                if (panel == null)
                {
                    panel = AppUtils.addColorPanel(screenLayout, 0, topRowHeight + gap + 1, screenWidth, bottomRowHeight - 1, 0xf0ffffff);
                    panel.setId(300);
                    panel.setClickable(true); // to prevent clicks on buttons below
                }
                else
                {
                    panel.bringToFront();
                    panel.removeAllViews();
                }
                now = (sightLockUntil - now) / 1000;
                AppUtils.addTintedImageResource(panel, R.drawable.lock, screenWidth / 2, (bottomRowHeight / 2) - (FotoManager.gapSize * 0.8f), gap / 2, 0xffe7295f);
                AppUtils.addSimpleText(panel, String.format("%d:%02d:%02d:%02d", now / (3600 * 24),  now / 3600 % 24, (now / 60) % 60, now % 60), screenWidth / 2, (bottomRowHeight / 2) + (FotoManager.gapSize * 0.6f), FotoManager.gapSize, 0xffe7295f, 1);
            }
            else
            {
                sightLocked = false;
                AppUtils.removeAllViewsWithId(screenLayout, 300);
            }
        }
    }

    @Override
    void createLayout()
    {
        super.createLayout();

        // Parse params
        if(argument != null)
        {
            if(argument instanceof Bitmap)
                photo = (Bitmap)argument;
            else if(argument instanceof Map)
                sightData = (Map<String, Object>)argument;
        }
        long now = System.currentTimeMillis();
        // Locks apply only to non-premium users whose stored unlock time is still in the future.
        sightLocked = !FotoManager.isPremium() && (sightLockUntil = AppUtils.getLongPref("ff_dAL")) > now;
        cityLocked = !FotoManager.isPremium() && (cityLockUntil = AppUtils.getLongPref("ff_dLL")) > now;
        girlSelected = AppUtils.getIntPref("ff_sGO") == 1;
        boySelected = AppUtils.getIntPref("ff_sBO") == 1;
        if(!girlSelected && !boySelected)
            girlSelected = boySelected = true;
        minAge = sightLocked ? 0 : AppUtils.getIntPref("ff_sMBY");
        maxAge = sightLocked ? 130 : AppUtils.getIntPref("ff_sXBY");
        // A stored maximum of 0 is treated as unset and becomes 130; a minimum of 0 is kept.
        if(maxAge == 0)
            maxAge = 130;
        distance = cityLocked ? 3 : AppUtils.getIntPref("ff_sA");
        if(distance == 0)
            distance = 3;

        screenLayout.setBackgroundColor(Color.WHITE);
        float gap = FotoManager.cellSize;

        // Image
        float imgTop = gap;
        float imgLeft = (FotoManager.cellSize / 2);

        // The age row is 4.5 gaps tall, or 5.4 on tablets. The height left after the header and
        // footer strips is split equally between the gender and distance rows. When that split
        // falls below 2.5 gaps, those rows are clamped and the age row shrinks. Example with gap
        // 100 and height 1000 on a phone: 450 for the age row gives 175 each, below 250, so the
        // rows become 250 each and the age row 300.
        bottomRowHeight = (int)(gap * (FotoManager.isTablet ? 5.4f : 4.5f));
        topRowHeight = (int)((screenHeight - gap - gap - bottomRowHeight) / 2);
        if(topRowHeight < 2.5f * gap)
        {
            topRowHeight = (int)(2.5f * gap);
            bottomRowHeight = screenHeight - gap - gap - (topRowHeight * 2);
        }
        float top  = imgTop;
        float row2Top  = imgTop + topRowHeight;

        AppUtils.addSimpleText(screenLayout, "SEND TO", screenWidth / 2, (gap - FotoManager.gapSize) / 2, FotoManager.gapSize, 0xffe7295f, 1);

        // Footer
        AppUtils.addButton(screenLayout, 100, 0, screenHeight - gap, screenWidth, gap, 0xffe7295f, this, false);
        AppUtils.addImageResource(screenLayout, R.drawable.wcheck, screenWidth / 2, screenHeight - imgLeft, gap * 0.7f);
        AppUtils.addImageResource(screenLayout, R.drawable.back, imgLeft * 0.8f, imgLeft, gap * 0.7f);
        AppUtils.addButton(screenLayout, 110, 0, 0, gap, gap, 0, this, false);

        // Buttons
        float left = 0.0f;
        AppUtils.addButton(screenLayout, 120, left, top, screenWidth / 2, topRowHeight, 0xfffcfcfc, this, false);

        AppUtils.addButton(screenLayout, 130, screenWidth / 2, top, screenWidth / 2, topRowHeight, 0xfffcfcfc, this, false);

        // From here on, top is the start of the third (distance) row.
        top = row2Top + bottomRowHeight;

        AppUtils.addButton(screenLayout, 140, left, top, screenWidth * 0.35f, topRowHeight, 0xffe9e9e9, this, false);
        AppUtils.addButton(screenLayout, 150, screenWidth * 0.35f, top, screenWidth * 0.3f, topRowHeight, 0xffececec, this, false);
        AppUtils.addButton(screenLayout, 160, screenWidth * 0.65f, top, screenWidth * 0.35f, topRowHeight, 0xffececec, this, false);

        // Progress ring panel
        AppUtils.addColorPanel(screenLayout, 0, row2Top, screenWidth, bottomRowHeight, 0xfff6f6f6);
        // The ring is centred at 0.2 × width and half the row height, with radii of 0.15 and 0.45
        // widths, and is added before the distance icons so they draw over it.
        ProgressRing ring = new ProgressRing(mainActivity, screenWidth * 0.2f, topRowHeight / 2, screenWidth * 0.15f, screenWidth * 0.45f);
        ring.setX(left);
        ring.setY(top);
        screenLayout.addView(ring, screenWidth, (int)topRowHeight);

        refreshGenderButtons();
        drawCityRow();

        // Both pickers share the 131 strings "0" to "130"; the parsing elsewhere relies on this
        // format.
        ArrayList<String> ages = new ArrayList<>();
        for(int i = 0; i <= 130; i++)
            ages.add(Integer.toString(i));
        Object [] ageObjects = ages.toArray();

        pickers = new ScrollPicker[2];
        pickers[0] = new ScrollPicker();
        pickers[1] = new ScrollPicker();

        pickers[0].init(screenLayout, 0, row2Top, screenWidth / 2, bottomRowHeight, bottomRowHeight / 3, FotoManager.largeGap * 1.3f, ageObjects, Integer.toString(minAge), screenWidth * 0.06f, this);
        pickers[1].init(screenLayout, screenWidth / 2, row2Top, screenWidth / 2, bottomRowHeight, bottomRowHeight / 3, FotoManager.largeGap * 1.3f, ageObjects, Integer.toString(maxAge), -screenWidth * 0.06f, this);

        AppUtils.addTintedImageResource(screenLayout, R.drawable.cake, gap * 0.6f, row2Top + (bottomRowHeight / 2), gap * 1.4f, 0xffe7295f);
        AppUtils.addTintedImageResource(screenLayout, R.drawable.wave, screenWidth / 2, row2Top + (bottomRowHeight / 2), gap * 0.6f, 0xffe7295f);
        AppUtils.addShadowIfAbsent(screenLayout, 0, gap, screenWidth, gap * 0.3f, true).setAlpha(0.7f);

        // Run last so the lock panel is added after the pickers and icons and sits above them.
        updateSightLock();
    }

    /**
     * The TimerTask runs off the UI thread, so each tick posts the redraws to screenLayout. The
     * first tick fires after 1000 ms and then every second, and the timer keeps running after a
     * lock expires until onHide.
     */
    @Override
    void onShow()
    {
        if(sightLocked || cityLocked)
        {
            timer = new Timer();
            timer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    screenLayout.post(() ->
                    {
                        updateSightLock();
                        drawCityRow();
                    });
                }
            }, 1000, 1000);
        }
    }

    @Override
    void onHide()
    {
        if(timer != null)
        {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * Draws two concentric filled circles: an outer light grey disc and an inner disc in
     * 0xfff6f6f6. What remains visible is a band of width outer minus inner radius.
     */
    class ProgressRing extends View
    {
        float centerX;
        float centerY;
        float innerRadius;
        float outerRadius;
        Paint paint = new Paint();
        public ProgressRing(Context context, float cx, float cy, float ri, float ro)
        {
            super(context);
            centerX = cx;
            centerY = cy;
            innerRadius = ri;
            outerRadius = ro;
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            super.onDraw(canvas);

            //set antialiasing on
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xfff0f0f0);

            canvas.drawCircle(centerX, centerY, outerRadius, paint);

            paint.setColor(0xfff6f6f6);

            canvas.drawCircle(centerX, centerY, innerRadius, paint);
        }
    }
}
