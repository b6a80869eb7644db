/*
 * Prepares app-wide defaults, static state and the image cache, then shows a white launch layout.
 * After 100 ms it loads localization and pushes BirthYearScreen when the int pref ff_sBY is 0,
 * otherwise FeedScreen, and fades this layout out over a black root.
 */
package com.minetro.fofo;

import android.graphics.Color;

public class LaunchScreen extends Screen
{
    private void openNextScreen()
    {
        FotoManager.loadLocalization();

        Class screenClass = AppUtils.getIntPref("ff_sBY") == 0 ? BirthYearScreen.class : FeedScreen.class;
        pushScreen(screenClass, Transition.NONE, null);
        // Raising this layout above the newly pushed screen lets the following alpha fade reveal
        // that screen underneath.
        screenLayout.bringToFront();
        rootView.setBackgroundColor(Color.BLACK);
        screenLayout.animate().alpha(0).setListener(new AnimEndListener(NextAction.START)).setStartDelay(300);
    }
    @Override
    public void createLayout()
    {
        FotoManager.initDefaults();
        initStatics();
        ImageLoader.initCache();

        super.createLayout();
        screenLayout.setBackgroundColor(Color.WHITE);

        screenLayout.postDelayed(() -> openNextScreen(), 100);
    }
}
