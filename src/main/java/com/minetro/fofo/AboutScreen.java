/*
 * Builds a white screen with a header title and a top-right close control, the tinted logo and
 * version centred in the space below the header, and a full-width coloured bar at the bottom that
 * links to the store. onClick tells the two buttons apart by their view ids.
 */
package com.minetro.fofo;

import android.graphics.Color;
import android.view.View;

/**
 * Opened from PreferencesScreen's bottom bar: the app logo, its version name and a store link.
 */
public class AboutScreen extends Screen {

    @Override
    void onClick(View v) {
        int id = v.getId();

        if (id == 100) {
            FotoManager.openPlayStore();
        } else if (id == 110) {
            popScreen();
        }
    }

    @Override
    void createLayout() {
        super.createLayout();
        screenLayout.setBackgroundColor(Color.WHITE);

        float cell = FotoManager.cellSize;
        // The int cast drops the fraction, so with cell 75.5 the bar is 151 high, not 151.0.
        float barHeight = (int) (2 * cell);
        int w = screenWidth;
        int h = screenHeight;

        AppUtils.addSimpleText(screenLayout, text("ABOUT"), w / 2, (cell - FotoManager.gapSize) / 2, FotoManager.gapSize, 0xFF808080, 1);

        // Close (110) at the top right
        AppUtils.addImageResource(screenLayout, R.drawable.close, w - cell / 2, cell / 2, cell * 0.7f);
        AppUtils.addButton(screenLayout, 110, w - cell, 0, cell, cell, 0, this, false);

        // This is the centre of the band between the header and the bottom bar. With h 1000, cell
        // 80 and bar 160 it is 80 + 760 / 2 = 460.
        float middle = cell + (h - cell - barHeight) / 2;
        AppUtils.addTintedImageResource(screenLayout, R.drawable.main, w / 2, middle - cell, cell * 2, 0xFFE7295F);
        AppUtils.addSimpleText(screenLayout, text("Version") + " " + AppUtils.getVersionName(), w / 2, middle + cell * 0.5f, FotoManager.gapSize, 0xFF808080, 1);

        // Store link (100): the bottom bar, labelled
        AppUtils.addButton(screenLayout, 100, 0, h - barHeight, w, barHeight, 0xFFE7295F, this, false);
        // h - (barHeight + gap) / 2 equals h - barHeight + (barHeight - gap) / 2, so text of
        // height gap sits vertically centred in the bar.
        AppUtils.addSimpleText(screenLayout, text("GOOGLE PLAY"), w / 2, h - (barHeight + FotoManager.gapSize) / 2, FotoManager.gapSize, 0xFFFFFFFF, 1);

        AppUtils.addShadow(screenLayout, 0, cell, w, cell * 0.3f).setAlpha(0.7f);
    }
}
