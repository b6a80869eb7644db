/*
 * Preferences page with an upgrade row shown only without premium, a reset row, an about bar and a
 * back button. buildLayout draws it all and is rerun after a successful purchase so the upgrade
 * row disappears. Reset goes through list choice 1020 and confirm popup 1000, then calls
 * ServerApi.postReset, clearing local data and rerunning the activity setup on success.
 */
package com.minetro.fofo;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;

public class PreferencesScreen extends Screen {
    /**
     * Counts consecutive header taps that come under 300 ms apart; lastTapTime holds the previous
     * tap.
     */
    int tapCount;
    long lastTapTime;

    /**
     * Runs when the purchase flow reports back. If result.c() is true the error popup shows;
     * otherwise only the premium1 SKU rebuilds the layout and confirms. billingHelper.b() is
     * called on every path.
     */
    private void onPurchaseResult(com.b.a.a.a.e result, com.b.a.a.a.g purchase) {
        if (result.c()) {
            showUpgradeError();
        } else {
            String sku = purchase.b();
            if (sku.equals("com.minetro.fofo.premium1")) {
                buildLayout();
                showPopup(0, text("Successfully Upgraded!"), text("OK"), null);
            }
        }

        FotoManager.billingHelper.b();
    }

    /**
     * Turns input back on one second after an upgrade tap, as scheduled in onClick.
     */
    private void enableTaps() {
        active = true;
    }

    void buildLayout() {
        // Clears all views first so that a rerun doesn't stack duplicates.
        screenLayout.removeAllViews();
        screenLayout.setBackgroundColor(Color.WHITE);

        float cell = FotoManager.cellSize;
        // Two equal rows split the space between the top bar and the bottom bar. For example,
        // screenHeight 1600 and cell 100 give a 200 bar and two 650 rows.
        float barHeight = (int)(2 * cell);
        float rowHeight = (int)((screenHeight - cell - barHeight) / 2f);
        int w = screenWidth;
        int h = screenHeight;

        String headerText = text("PREFERENCES");
        AppUtils.addSimpleText(screenLayout, headerText, w / 2, (cell - FotoManager.gapSize) / 2, FotoManager.gapSize, 0xFF808080, Gravity.CENTER_HORIZONTAL);

        AppUtils.addImageResource(screenLayout, R.drawable.next, w - 0.8f * (cell / 2), cell / 2, cell * 0.7f);
        AppUtils.addButton(screenLayout, 100, w - cell, 0, cell, cell, 0, this, false);
        AppUtils.addButton(screenLayout, 110, 0, h - barHeight, w, barHeight, 0xFFF0F0F0, this, false);
        // Button 140 is an invisible hit area over the header text that feeds the tap counter.
        AppUtils.addButton(screenLayout, 140, 0.4f * w, 0, 0.2f * w, cell, 0, this, false);
        AppUtils.addTintedImageResource(screenLayout, R.drawable.main, w / 2, h - barHeight / 2, cell * 0.7f, 0xFFE7295F);

        boolean isPremium = FotoManager.isPremium();

        if (isPremium) {
            // With premium, the lower slot gets a plain panel in the shade the reset row would
            // otherwise use.
            AppUtils.addColorPanel(screenLayout, 0, rowHeight + cell, w, rowHeight, 0xFFF6F6F6);
        } else {
            drawRow(cell + rowHeight * 0, rowHeight, R.drawable.upgrade, text("UPGRADE"), text("Remove ads and unlock the time limits."), 120, 0xFFFCFCFC);
        }

        // The reset row takes the upgrade row's place once premium is active
        int rowIndex = isPremium ? 0 : 1;
        int rowColor = isPremium ? 0xFFFCFCFC : 0xFFF6F6F6;

        drawRow(cell + rowHeight * rowIndex, rowHeight, R.drawable.reset, text("RESET"), text("Reset all data and start over."), 130, rowColor);

        View shadow = AppUtils.addShadow(screenLayout, 0, cell, w, cell * 0.3f);
        shadow.setAlpha(0.7f);
    }

    /**
     * Places the icon, title and description at fractions of the row height. For example, a row at
     * top 100 with height 650 puts the icon at 340.5, the title at 522.5 and the description at
     * 587.5.
     */
    void drawRow(float top, float rowHeight, int iconRes, String title, String description, int actionId, int bgColor) {
        int w = screenWidth;
        AppUtils.addButton(screenLayout, actionId, 0, top, w, rowHeight, bgColor, this, false);
        AppUtils.addTintedImageResource(screenLayout, iconRes, w / 2, top + rowHeight * 0.37f, rowHeight * 0.3f, 0xFFE7295F);
        AppUtils.addSimpleText(screenLayout, title, w / 2, top + rowHeight * 0.65f, FotoManager.gapSize, 0xFF808080, Gravity.CENTER_HORIZONTAL);
        AppUtils.addSimpleText(screenLayout, description, w / 2, top + rowHeight * 0.75f, FotoManager.smallGap, 0xFFCCCCCC, Gravity.CENTER_HORIZONTAL);
    }

    @Override
    void onChoice(int type, String option) {
        if (option.equals(text("Cancel"))) {
            return;
        }

        // The option dialog 1020 leads to confirm dialog 1000, which onResult handles.
        if (type == 1020 && option.equals(text("Reset and Start Over"))) {
            showPopup(1000, text("Are you sure you want to reset all data? Your conversations will be deleted permanently."), text("RESET"), text("Cancel"));
        }
    }

    @Override
    void onResult(int type, boolean confirmed, boolean value) {
        // Only a confirmed popup 1000 starts the reset; showEmpty shows the waiter until the
        // server replies.
        if (!confirmed) {
            return;
        }

        if (type == 1000) {
            showEmpty();

            ServerApi.Callback callback = new ServerApi.Callback() {
                private void resetDone() {
                    hideOverlay();
                    // Once the overlay hides, setup reruns one second later on a white root
                    // background.
                    screenLayout.postDelayed(() -> finishReset(), 1000);
                }

                private void onResetFailed(int code) {
                    // Error 37 gets its own not-finished message and marks FotoManager for
                    // refresh; other errors offer a retry.
                    if (code == 37) {
                        showPopup(0, text("Resetting is not finished. Please try again later."), text("OK"), null);
                        FotoManager.setNeedsRefresh(true);
                    } else {
                        FotoManager.showTryAgain(PreferencesScreen.this);
                    }
                }

                private void finishReset() {
                    rootView.setBackgroundColor(Color.WHITE);
                    Main.activity.setup();
                }

                @Override
                public void onError(String url, int requestCode, int error) {
                    hideWaiter(() -> onResetFailed(error));
                }

                @Override
                public void onSuccess(String url, int requestCode, JsonWrapper json) {
                    // Local data is cleared only after the server confirms the reset.
                    FotoManager.clearLocalData(false);
                    hideWaiter(this::resetDone);
                }
            };

            ServerApi.postReset(callback);
        }
    }

    @Override
    void onClick(View view) {
        int id = view.getId();

        if (id == 100) {
            popScreen();
        } else if (id == 110) {
            pushScreen(AboutScreen.class, Transition.BOTTOM, null);
        } else if (id == 120) {
            // Taps are switched off through active for one second after a purchase starts.
            active = false;
            screenLayout.postDelayed(this::enableTaps, 1000);

            // If launchPurchase returns false, the error shows at once; otherwise onPurchaseResult
            // reports later.
            if (!FotoManager.launchPurchase(this::onPurchaseResult)) {
                showUpgradeError();
            }
        } else if (id == 130) {
            showList(1020, new String[]{text("Reset and Start Over")}, text("Cancel"));
        } else if (id == 140) {
            // Nine quick taps on the title show the user key
            long now = System.currentTimeMillis();
            // A gap of 300 ms or more resets the count to 0. For example, with ten taps 200 ms
            // apart, the first resets the count and the tenth reaches 9 and shows the key.
            if (now - lastTapTime < 300) {
                tapCount++;
                if (tapCount >= 9) {
                    tapCount = 0;
                    showPopup(0, FotoManager.getUserKey(), text("OK"), null);
                }
            } else {
                tapCount = 0;
            }
            lastTapTime = now;
        }
    }

    void showUpgradeError() {
        showPopup(0, text("Failed to upgrade. Please try again later."), text("OK"), null);
    }

    @Override
    void createLayout() {
        super.createLayout();
        buildLayout();
    }
}
