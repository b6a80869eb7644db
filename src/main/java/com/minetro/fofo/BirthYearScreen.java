package com.minetro.fofo;

import android.graphics.Color;
import android.view.View;

import java.util.Calendar;

/**
 * First start: the user picks a birth year, stored in ff_sBY. Confirming puts FeedScreen below
 * this screen and pops this one, so the feed becomes the base screen.
 */
public class BirthYearScreen extends Screen {
    ScrollPicker picker;

    @Override
    void onClick(View v) {
        if (v.getId() != 100) return;

        // null while the picker scrolls
        Object year = picker.getSelectedItem();
        if (year == null) return;

        AppUtils.setIntPref("ff_sBY", Integer.parseInt((String) year));
        replaceScreen(FeedScreen.class, Transition.NONE, null);
        popTop(Transition.LEFT);
    }

    @Override
    void createLayout() {
        super.createLayout();
        screenLayout.setBackgroundColor(Color.WHITE);

        float cell = FotoManager.cellSize;
        float pickerHeight = (int) (cell * (FotoManager.isTablet ? 5.4f : 4.5f));
        float pickerTop = (int) ((screenHeight - pickerHeight) / 2);

        AppUtils.addSimpleText(screenLayout, text("BIRTH YEAR"), screenWidth / 2, (cell - FotoManager.gapSize) / 2, FotoManager.gapSize, 0xFFE7295F, 1);
        AppUtils.addTintedImageResource(screenLayout, R.drawable.cake, screenWidth / 2, pickerTop - cell, cell * 1.4f, 0xFFE7295F);

        // Years from 130 years ago to this year, as strings; about 20 years ago is selected.
        int thisYear = AppUtils.currentCalendar().get(Calendar.YEAR);
        String[] years = new String[131];
        for (int i = 0; i <= 130; i++) years[i] = Integer.toString(thisYear - 130 + i);

        AppUtils.addColorPanel(screenLayout, 0, pickerTop, screenWidth, pickerHeight, 0xFFF6F6F6);
        picker = new ScrollPicker();
        picker.init(screenLayout, 0, pickerTop, screenWidth, pickerHeight, pickerHeight / 3, FotoManager.largeGap * 1.3f, years, Integer.toString(thisYear - 20), 0, null);

        // Confirm bar (100)
        AppUtils.addButton(screenLayout, 100, 0, screenHeight - cell, screenWidth, cell, 0xFFE7295F, this, false);
        AppUtils.addImageResource(screenLayout, R.drawable.wcheck, screenWidth / 2, screenHeight - cell / 2, cell * 0.7f);
        AppUtils.addShadowIfAbsent(screenLayout, 0, cell, screenWidth, cell * 0.3f, true).setAlpha(0.7f);
    }
}
