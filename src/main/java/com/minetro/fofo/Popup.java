package com.minetro.fofo;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

//----------------------------------------------------------------
//		Popup
//----------------------------------------------------------------
public class Popup extends Screen {
	String label, altLabel;
	boolean showing;
	Screen callback;
	int index;
	int result;
	String title;

	//------- Result Processing ---------------------------------------

	@Override void onClick(View v) {
		// Button ids are 100 for label and 101 for altLabel, so result is 0 for the label button
		// and 1 for the alt button. cancel() sets it to -1.
		result = v.getId() - 100;
		dismiss();
	}

	@Override void onPopupClosed() {
		dismissPopup();
		// The second argument is true only for the label button. The third is true only after
		// cancel().
		callback.onResult(index, result == 0, result == -1);
	}

	void cancel() {
		result = -1;
		dismiss();
	}

	//------- Page Initialization ---------------------------------------

	void init(Screen cb, int i, String title, String label, String altLabel) {
		index = i;
		callback = cb;
		this.label = label;
		this.altLabel = altLabel;
		this.title = title;
	}

	//------- Rendering and Interaction ---------------------------------

	void show() {
		showing = true;
		active = true;
		//Remove all previous views from screen
		screenLayout.removeAllViews();
		//Add a translucent background and animate its display
		View bg = AppUtils.addColorPanel(screenLayout, 0, 0, screenWidth, screenHeight, Color.argb(144, 0, 0, 0));
		bg.setAlpha(0);
		// Ids 10 and 20 are how dismiss() finds the background and the frame again, so they must
		// match the findViewById calls there.
		bg.setId(10);
		bg.animate().withLayer().alpha(1).setDuration(200);

		//Create the border frame
		ViewGroup borderFrame = new RelativeLayout(mainActivity);
		borderFrame.setId(20);
		borderFrame.setBackground(AppUtils.roundedCorners(Color.WHITE, 15));

		//Compute the frame dimensions and fill in its content
		//(Compute size)
		int frameWidth = (int) ((screenWidth - FotoManager.smallUnit * 2) * FotoManager.uiScale);
		int buttonHeight = FotoManager.tinyUnit * 2 + FotoManager.gapSize;

		//(Put title)
		int frameHeight = AppUtils.getBottomEdge(AppUtils.addText(borderFrame, title, frameWidth / 2, FotoManager.smallUnit, frameWidth - FotoManager.smallUnit * 2, FotoManager.gapSize, 1.5f, Color.BLACK, 1)) - FotoManager.gapSize / 2 + FotoManager.smallUnit;

		//If there is a label(s) add a button bar
		if (label != null) {
			//(Add line)
			AppUtils.addColorPanel(borderFrame, 0, frameHeight, frameWidth, 1, 0xffcccccc);
			if (altLabel == null) {     //(Single button)
				AppUtils.addSimpleText(borderFrame, label, frameWidth / 2, frameHeight + FotoManager.tinyUnit, FotoManager.gapSize, 0xff6060ff, 1);
				AppUtils.addButton(borderFrame, 100, 0, frameHeight, frameWidth, buttonHeight, 0, this, true);
			} else {         //(Two buttons)
				// In two-button mode altLabel sits on the left half (id 101) and label on the
				// right half (id 100).
				int halfWidth = frameWidth / 2;
				//Add separator line
				AppUtils.addColorPanel(borderFrame, halfWidth, frameHeight, 1, buttonHeight, 0xffcccccc);
				//Add buttons
				AppUtils.addSimpleText(borderFrame, altLabel, frameWidth * 0.25f, frameHeight + FotoManager.tinyUnit, FotoManager.gapSize, 0xff6060ff, 1);
				AppUtils.addButton(borderFrame, 101, 0, frameHeight, halfWidth, buttonHeight, 0, this, true);
				AppUtils.addSimpleText(borderFrame, label, frameWidth * 0.75f, frameHeight + FotoManager.tinyUnit, FotoManager.gapSize, 0xff6060ff, 1);
				AppUtils.addButton(borderFrame, 100, halfWidth, frameHeight, halfWidth, buttonHeight, 0, this, true);
			}
			// The button bar adds height only when there is a label. A title-only popup is just
			// the title area.
			frameHeight += buttonHeight;
		}

		//Place the frame at the center of the screen
		borderFrame.setX((screenWidth - frameWidth) / 2);
		// Centering uses the final frameHeight, so it must come after the button bar has been
		// added.
		borderFrame.setY((screenHeight - frameHeight) / 2);
		//Animate the frame entry
		borderFrame.setScaleX(1.1f);
		borderFrame.setScaleY(1.1f);
		borderFrame.setAlpha(0);
		screenLayout.addView(borderFrame, frameWidth, frameHeight);

		borderFrame.animate().withLayer().scaleX(1).scaleY(1).alpha(1).setDuration(200).setInterpolator(new DecelerateInterpolator());

		// If there is no button then just close the message after one second.
		if (label == null)
			screenLayout.postDelayed(this::dismiss, 1000);
	}

	void dismiss() {
		// Makes repeated calls a no-op, such as the timer firing after a cancel, so the closing
		// animations and their end listener run once per show().
		if (!showing) return;
		showing = false;
		active = false;

		// Animate the background and set the listener to capture the
		// end of animation event and clean up.
		screenLayout.findViewById(10).animate().withLayer().alpha(0).setListener(new AnimEndListener(NextAction.POPUP)).setDuration(200);
		//Animate the frame
		ViewGroup f = screenLayout.findViewById(20);
		f.animate().withLayer().scaleX(.9f).scaleY(.9f).alpha(0).setDuration(200).setInterpolator(new DecelerateInterpolator());
	}

}
