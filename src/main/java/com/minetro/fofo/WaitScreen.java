/*
 * A full-screen busy indicator kept outside the screen stack. start fades in a dark translucent
 * panel, spins an image on a 42 ms timer and runs the work on a new thread. setDone later fades
 * the panel out; the WAITER animation end stops the timer, and Screen.hideWaiterNow posts the done
 * action and removes the layout.
 */
package com.minetro.fofo;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import java.util.Timer;
import java.util.TimerTask;

public class WaitScreen extends Screen {
	Timer spinTimer;
	Runnable doneAction;
	Runnable work;
	float angle;
	int frame;
	long startTime;
	
	private void runDone() {
		doneAction.run();
	}
	
	public WaitScreen(Runnable task) {
		work = task;
	}
	
	void startSpin() {
		if (spinTimer == null) {
			spinTimer = new Timer();
			
			spinTimer.schedule(new TimerTask() {
				private void tick() {spinStep();}
				
				@Override
				public void run() {
					// The timer runs on its own thread, so each step is posted to the UI thread.
					screenLayout.post(() -> tick());
				}
			}, 0, 42);
		}
	}
	
	private void fadeOut() {
		screenLayout.findViewById(10).animate().withLayer().alpha(0).setListener(new AnimEndListener(NextAction.WAITER));
	}

	void start() {
		startTime = System.currentTimeMillis();
		screenLayout.removeAllViews();
		
		ViewGroup c = AppUtils.addColorPanel(screenLayout, 0, 0, screenWidth, screenHeight, Color.argb(144, 0, 0, 0));
		
		c.setAlpha(0);
		c.setId(10);
		c.animate().withLayer().alpha(1);
		
		AppUtils.addImageResource(c, R.drawable.waiter, screenWidth / 2, screenHeight / 2, FotoManager.cellSize).setId(20);
		
		angle = 0;
		frame = 0;
		startSpin();
		
		if (work != null) new Thread(work).start();
	}
	
	void runDoneIfSet() {
		if (doneAction != null) screenLayout.post(() -> runDone());
	}
	
	/**
	 * Alternates the image alpha on every frame and turns it 30 degrees on every second frame, so
	 * it turns about 30 degrees per 84 ms.
	 */
	void spinStep() {
		View iv = screenLayout.findViewById(20);

		iv.setRotation(angle);
		iv.setAlpha((frame & 1) == 1? 0.9f : 1.0f);
		if ((frame & 1) == 1) angle += 30;
		frame++;
	}
	
	// Keeps the waiter visible for at least one second before fading out
	void setDone(Runnable doneAct) {
		doneAction = doneAct;
		// The delay is never under 100 ms: a waiter started 300 ms ago waits 700 ms, and one
		// started 2 s ago waits 100 ms.
		screenLayout.postDelayed(() -> fadeOut(), Math.max(100, startTime + 1000 - System.currentTimeMillis()));
	}
	
	@Override
	void onWaiterStop() {
		if (spinTimer != null) {
			spinTimer.cancel();
			spinTimer.purge();
			spinTimer = null;
		}
	}
}
