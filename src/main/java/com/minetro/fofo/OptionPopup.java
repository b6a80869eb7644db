/*
 * Builds a bottom sheet of choices over a dimmed background. setup stores the caller, request
 * code, choices and title, and must run before show, which reads them to lay out the rows and
 * slide the sheet up. A tap on a row, the title or the background sets selectedIndex and calls
 * hide, whose fade carries an AnimEndListener tagged POPUP. onPopupClosed then passes the chosen
 * string, or the title when nothing was picked, to the caller's onChoice. The view ids 10, 20, 99
 * and 100 plus index tie the views built in show to onClick and hide.
 */
package com.minetro.fofo;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

public class OptionPopup extends Screen {
    String [] options;
    /**
     * selectedIndex is -1 for no choice, otherwise an index into options.
     */
    int requestCode, selectedIndex;
    Screen listener;
    String title;

    void show() {
        active = true;
        // Clearing first drops views from an earlier show, so the ids 10 and 20 that hide looks up
        // match only this sheet.
        screenLayout.removeAllViews();
        View bg = AppUtils.addColorPanel(screenLayout, 0, 0, screenWidth, screenHeight, Color.argb(144, 0,0,0));
        bg.setOnTouchListener(this);
        bg.setAlpha(0);
        bg.setId(10);
        bg.animate().withLayer().alpha(1).setDuration(200);

        RelativeLayout optionParent = new RelativeLayout(mainActivity);
        optionParent.setId(20);

        int optionHeight = FotoManager.gapSize + FotoManager.tinyUnit * 2;
        int availableWidth = screenWidth - FotoManager.smallUnit * 2 / 3;
        // Example: a 1080 wide screen with smallUnit 90 gives availableWidth 1020; uiScale 0.9
        // then gives a 918 wide sheet, centered with leftEdge 81.
        int optionWidth = (int)(availableWidth * FotoManager.uiScale);
        int leftEdge = (screenWidth - optionWidth) / 2, topEdge = FotoManager.smallUnit / 3;
        if (options != null && options.length > 0) {
            // The list may fill at most 80% of the height left after the title row and one
            // smallUnit; past that it scrolls.
            int maxHeight = (int)((screenHeight - optionHeight - FotoManager.smallUnit) * .8f);
            RelativeLayout optionContainer = new RelativeLayout(mainActivity);
            int y = 0;
            for (int i = 0; i < options.length; i++) {
                if (i != 0) {
                    AppUtils.addColorPanel(optionContainer, 0, y, optionWidth, FotoManager.scaleFactor, Color.LTGRAY);
                }

                AppUtils.addSimpleText(optionContainer, options[i], optionWidth / 2, FotoManager.tinyUnit + y, FotoManager.gapSize, 0xFF6060FF, 1);
                // Row buttons get id 100 plus their index, which onClick turns back into the
                // index; each row starts one pixel below the previous row.
                AppUtils.addButton(optionContainer, 100 + i, 0, y, optionWidth, optionHeight, 0, this, true);
                y += optionHeight + 1;
            }

            // Example: three rows of height 60 give y = 183; with maxHeight 150 the rows go into a
            // ScrollView 150 high holding all 183, otherwise they are shown whole.
            int containerHeight = Math.min(y, maxHeight);
            if (containerHeight == y) {
                optionContainer.setBackground(AppUtils.roundedCorners(Color.WHITE, 15));
                optionParent.addView(optionContainer, optionWidth, containerHeight);
                optionContainer.setX(leftEdge);
                optionContainer.setY(topEdge);
                topEdge = AppUtils.getBottomEdge(optionContainer);
            } else {
                RelativeLayout pane = new RelativeLayout(mainActivity);
                pane.setBackground(AppUtils.roundedCorners(Color.WHITE, 15));
                ScrollView wrapper = new ScrollView(mainActivity);
                wrapper.addView(optionContainer, optionWidth, y);
                pane.addView(wrapper, optionWidth, containerHeight);
                // The wrapper is pushed down baseUnit/6 and the pane made baseUnit/3 taller,
                // leaving an equal margin above and below the scrolled rows.
                wrapper.setY(FotoManager.baseUnit / 6);
                optionParent.addView(pane, optionWidth, containerHeight + FotoManager.baseUnit / 3);
                pane.setX(leftEdge);
                pane.setY(topEdge);
                topEdge = AppUtils.getBottomEdge(pane);
            }

            // topEdge now marks where the title bar starts, a small gap below the list; with no
            // options the title sits at the first topEdge.
            topEdge += FotoManager.smallUnit / 3;
        }

        ViewGroup titleParent = AppUtils.addColorPanel(optionParent, leftEdge, topEdge, optionWidth, optionHeight, Color.WHITE);
        titleParent.setBackground(AppUtils.roundedCorners(Color.WHITE, 15));
        AppUtils.addSimpleText(titleParent, title, optionWidth / 2, FotoManager.tinyUnit, FotoManager.gapSize, 0xFF6060FF, 1);
        // The title button has id 99, so onClick computes 99 - 100 = -1 and a tap on the title
        // cancels just as the background does.
        AppUtils.addButton(titleParent, 99, 0, 0, optionWidth, optionHeight, 0, this, true);
        int finalHeight = topEdge + optionHeight + FotoManager.smallUnit / 3;
        optionParent.setX(0);
        // The sheet starts one screen height below its place and slides to screenHeight -
        // finalHeight, so its bottom meets the screen's bottom; 2000 and 500 put its top at 1500.
        optionParent.setTranslationY(screenHeight);
        screenLayout.addView(optionParent, screenWidth, finalHeight);
        optionParent.animate().withLayer().translationY(screenHeight - finalHeight).setDuration(200).setInterpolator(new DecelerateInterpolator());
    }

    @Override
    void onClick(View view) {
        int id = view.getId();
        if (id == 10) {
            selectedIndex = -1;
        } else {
            selectedIndex = id - 100;
        }

        hide();
    }

    void setup(Screen from, int reqCode, String [] choices, String parentTitle) {
        requestCode = reqCode;
        options = choices;
        listener = from;
        title = parentTitle;
    }

    void hide() {
        // Clearing active first makes onTouch skip handleTouch while the popup fades and slides
        // out.
        active = false;
        screenLayout.findViewById(10).animate().withLayer().alpha(0)
            .setListener(new AnimEndListener(NextAction.POPUP)).setDuration(200);
        screenLayout.findViewById(20).animate().withLayer().translationY(screenHeight)
            .setDuration(200).setInterpolator(new DecelerateInterpolator());
    }

    void clearSelection() {
        selectedIndex = -1;
        hide();
    }

    @Override
    void onPopupClosed() {
        // With selectedIndex -1 the title string is passed in place of an option.
        listener.onChoice(requestCode, selectedIndex >= 0 ? options[selectedIndex] : title);
        dismissListDialog();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Touches are always consumed, so views under the popup never get them, but they reach
        // handleTouch only while active.
        if (active) {
            handleTouch(view, event);
        }

        return true;
    }
}
