/*
 * Manages a stack of full-size screens drawn over one shared root view, along with a single popup,
 * list dialog, overlay and waiter, all held in static fields that initStatics must set before any
 * other call. Pushing deactivates the old top, builds the new screen's layout and animates it in;
 * popping activates the screen below and animates the old one out. Animation ends go through
 * AnimEndListener, which posts follow-up steps such as onHelloDone, onByeDone or the second half
 * of a flip. Touches on registered views pass through onTouch and handleTouch, which track one
 * pressed view at a time.
 */
package com.minetro.fofo;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.RelativeLayout;

import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

public class Screen implements View.OnTouchListener {
	static Main mainActivity;
	static ViewGroup rootView;
	/**
	 * Bottom to top; the last element is the visible, active screen.
	 */
	static Stack<Screen> screenStack;
	/**
	 * Shown over the stack, not pushed on it; while set, handleBack swallows the back key.
	 */
	static WaitScreen currentWaiter;
	static boolean paused;
	ViewGroup screenLayout;
	boolean active;
	boolean touchEnabled;
	int screenWidth;
	int screenHeight;
	Object argument;
	/**
	 * Fires once, 400 ms after a press starts; dismissTouch cancels and clears it.
	 */
	static Timer touchTimer;
	static Popup popupDialog;
	static OptionPopup listDialog;
	/**
	 * The view under the current press; another ACTION_DOWN is ignored until this is cleared.
	 */
	static View pressedView;
	static View overlayView;
	/**
	 * The transition the screen last entered or exited with; popTop reuses it when no exit
	 * transition is given.
	 */
	Transition transition = Transition.NONE;
	
	/**
	 * Matches the exact class, not subclasses, and returns the lowest such screen in the stack.
	 */
	static Screen findScreen(Class<?> cls) {
		Screen screen;
		
		if (screenStack != null) {
			int count = screenStack.size();
			
			for (int i = 0; i < count; i++) {
				screen = screenStack.get(i);
				
				if (screen.getClass().equals(cls)) return screen;
			}
		}
		
		return null;
	}
	
	enum Transition {
		NONE,
		LEFT,
		TOP,
		RIGHT,
		BOTTOM,
		CUSTOM,
		FLIPY
	}
	
	enum NextAction {
		START,
		HELLO,
		BYE,
		WAITER,
		POPUP,
		DARK,
		FLIPY,
		SHOWOTHERS
	}
	
	/**
	 * Runs the follow-up step of one finished animation, chosen by action; Screen.this is the
	 * screen whose method created the listener.
	 */
	class AnimEndListener implements Animator.AnimatorListener {
		NextAction action;
		/**
		 * When set, the end of the animation only removes this view from its parent, and action is
		 * ignored.
		 */
		View view;
		
		AnimEndListener(NextAction next) {
			action = next;
		}
		
		@Override
		public void onAnimationStart(Animator animator) {}

		/**
		 * Builds and enters the new top with the second half of a flip once the old top has turned
		 * 90 degrees out of view.
		 */
		private static void flipBack() {
			screenStack.lastElement().enter(Transition.FLIPY);
		}
		
		@Override
		public void onAnimationEnd(Animator animator) {
			if (view != null) {
				ViewGroup par = (ViewGroup) view.getParent();
				
				par.removeView(view);
			} else {
				ViewGroup vg;
				Runnable r;
			
				switch (action) {
					// HELLO and BYE are posted to the layout, so they run on a later pass of the
					// UI thread instead of inside the animator callback.
					case HELLO: r = Screen.this::onHelloDone; vg = screenLayout; break;
					case BYE: r = Screen.this::onByeDone; vg = screenLayout; break;
					// The waiter stops its spinner first, then is removed and its done action
					// posted.
					case WAITER: Screen.this.onWaiterStop(); hideWaiterNow(); return;
					case POPUP: Screen.this.onPopupClosed(); return;
					case DARK: removeOverlay(); return;
					case FLIPY: screenLayout.post(AnimEndListener::flipBack); return;
					case START: Main.activity.stopController(); return;
					case SHOWOTHERS: showOthers(); return;
					default: return;
				}
				
				vg.post(r);
			}
		}
		
		@Override
		public void onAnimationCancel(Animator animator) {}
		
		@Override
		public void onAnimationRepeat(Animator animator) {}
	}
	
	private static void showScreen(Screen scr) {
		if (!paused) scr.onShow();
	}
	
	static void initStatics() {
		mainActivity = Main.activity;
		rootView = mainActivity.contentView;
		screenStack = new Stack<>();
		currentWaiter = null;
		overlayView = null;
		popupDialog = null;
		listDialog = null;
		pressedView = null;
	}
	
	static boolean handleBack() {
		// Returning true tells the caller the back key was used; a visible waiter or overlay
		// blocks it entirely.
		if (currentWaiter != null || overlayView != null) return true;
		if (popupDialog != null) {
			popupDialog.cancel();
			return true;
		}
		if (listDialog != null) {
			listDialog.clearSelection();
			return true;
		}
		// With one screen left, popScreen returns false, so back never pops the root screen.
		if (screenStack != null && screenStack.size() > 0) {
			Screen scr = screenStack.lastElement();
			
			if (scr.consumeBack()) return true;
			return scr.popScreen();
		}
		return false;
	}
	
	static void pauseTop() {
		paused = true;
		if (screenStack != null && screenStack.size() > 0) screenStack.lastElement().onHide();
	}

	static void resumeTop() {
		paused = false;
		
		if (screenStack != null && screenStack.size() > 0) {
			Screen scr = screenStack.lastElement();
			
			// showScreen checks paused again, so pausing within these 500 ms skips the call.
			rootView.postDelayed(() -> showScreen(scr), 500);
		}
	}
	
	static Screen topScreen() {
		return screenStack != null? screenStack.lastElement() : null;
	}
	
	void onShow() {}
	void onHide() {}
	void onEnter() {}
	void onExit() {}
	
	/**
	 * Called on a new top after a push and on the screen uncovered by a pop; active lets it
	 * receive touches.
	 */
	void onActivate() {
		active = true;
		onShow();
	}
	
	boolean consumeBack() {
		return false;
	}
	
	void onWaiterStop() {}

	String text(String s) {
		return FotoManager.localize(s);
	}
	
	void onChoice(int id, String text) {}

	/**
	 * Only one popup exists: any previous one is removed before the new one is shown. showList
	 * does the same for the list dialog.
	 */
	void showPopup(int id, String title, String text, String details) {
		if (popupDialog != null) popupDialog.removeLayout();
		popupDialog = new Popup();
		popupDialog.createLayout();
		popupDialog.init(this, id, title, text, details);
		popupDialog.show();
	}
	
	void onResult(int id, boolean result, boolean yes) {}

	void showList(int id, String[] items, String title) {
		if (listDialog != null) listDialog.removeLayout();
		listDialog = new OptionPopup();
		listDialog.createLayout();
		listDialog.setup(this, id, items, title);
		listDialog.show();
	}
	
	void onClick(View v) {}

	/**
	 * ACTION_DOWN starts a 400 ms timer; when it fires, the press is dropped (highlight removed,
	 * no click on release) only if canTouch allows it, otherwise only the timer is cleared. While
	 * the pointer stays inside a FlatButton, a panel with a fixed id is added to its parent at the
	 * button's position as a highlight. ACTION_UP inside the bounds plays the click sound and
	 * calls onClick.
	 */
	void handleTouch(View v, MotionEvent e) {
		switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (pressedView != null) return;
				
				if (touchTimer == null) {
					touchTimer = new Timer();
					
					touchTimer.schedule(new TimerTask() {
						private void tick() {
							dismissTouch(pressedView, pressedView != null && canTouch(pressedView)); 
						}
						
						@Override
						public void run() {
							screenLayout.post(() -> tick()); 
						}
					}, 400);
				}
				
				pressedView = v;
				// falls through to show the press highlight
			case MotionEvent.ACTION_MOVE:
				if (v == pressedView) {
					if (v instanceof AppUtils.FlatButton) {
						float x = e.getX(), y = e.getY();
						ViewGroup vg = (ViewGroup) v.getParent();
						
						if (vg != null) {
							View b = vg.findViewById(8261031);
							
							if (x >= 0 && y >= 0 && x < AppUtils.measureWidth(v) && y < AppUtils.measureHeight(v)) {
								if (b == null) AppUtils.addColorPanel(vg, v.getX(), v.getY(), AppUtils.measureWidth(v), AppUtils.measureHeight(v), 0).setId(8261031);
							} else if (b != null) vg.removeView(b);
						}
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				if (v == pressedView) {
					float x = e.getX(), y = e.getY();
					
					if (x >= 0 && y >= 0 && x < AppUtils.measureWidth(v) && y < AppUtils.measureHeight(v)) {
						AppUtils.playClickSound();
						onClick(v);
					}
					
					dismissTouch(v, true);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				if (v == pressedView) dismissTouch(v, true);
				break;
		}
	}
	
	/**
	 * With all set, removes the highlight panel and clears pressedView if it is v; the timer is
	 * cancelled in either case.
	 */
	void dismissTouch(View v, boolean all) {
		if (all && v != null) {
			ViewGroup par = (ViewGroup) v.getParent();
			
			if (par != null) {
				View b = par.findViewById(8261031);
				
				if (b != null) par.removeView(b);
			}

			if (v == pressedView) pressedView = null;
		}
		
		if (touchTimer != null) {
			touchTimer.cancel();
			touchTimer.purge();
			touchTimer = null;
		}
	}
	
	boolean canTouch(View v) {return false;}
	
	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouch(View v, MotionEvent e) {
		// Always returns true, so events never reach views below. The screen's own background is
		// only handled when touchEnabled is set, and an inactive screen ignores all touches.
		if (active && (v != screenLayout || touchEnabled)) handleTouch(v, e);
		return true;
	}
	
	/**
	 * Any earlier instance of cls is removed first, so a class appears only once in the stack.
	 * argument is set before createLayout so the layout can use it. With FLIPY the old top turns
	 * away first and the new screen is only built when that ends; other transitions build and
	 * animate it at once. ImageLoader is paused here and resumed in onHelloDone or onByeDone.
	 */
	void pushScreen(Class<?> cls, Transition tr, Object arg) {
		Screen lastScreen = null;
		
		try {
			ImageLoader.pause();
			removeScreen(cls);
			if (screenStack.size() > 0) {
				lastScreen = screenStack.lastElement();
				lastScreen.active = false;
			}
			
			Screen newScreen = (Screen) cls.newInstance();
			
			screenStack.add(newScreen);
			newScreen.argument = arg;
			
			if (tr == Transition.FLIPY && lastScreen != null) {
				// Hides all screens except the top two: with 4 screens after the push, indices 0
				// and 1 become transparent.
				hideOthers();
				lastScreen.screenLayout.setCameraDistance(FotoManager.density * 6000);
				lastScreen.screenLayout.animate().alpha(0).rotationY(90).scaleX(0.85f).scaleY(0.85f).setListener(new AnimEndListener(NextAction.FLIPY));
			} else {
				newScreen.createLayout();
				newScreen.onActivate();
				newScreen.playEnter(tr);
			}
		} catch (Exception e) {}
	}
	
	void enter(Transition tr) {
		createLayout();
		onActivate();
		playEnter(tr);
	}
	
	void removeLayout() {
		rootView.removeView(screenLayout);
	}

	void removeScreen(Class<?> cls) {
		Screen scr = findScreen(cls);
		
		if (scr != null) {
			scr.removeLayout();
			screenStack.remove(scr);
		}
	}
	
	// Inserts a screen just below the current top screen
	void replaceScreen(Class<?> cls, Transition tr, Object arg) {
		try {
			ImageLoader.pause();
			removeScreen(cls);
			
			Screen newScreen = (Screen) cls.newInstance();
			Screen lastScreen = screenStack.pop();
			
			screenStack.push(newScreen);
			newScreen.argument = arg;
			newScreen.transition = tr;
			newScreen.createLayout();
			
			if (lastScreen != null) {
				screenStack.push(lastScreen);
				rootView.removeView(lastScreen.screenLayout);
				rootView.addView(lastScreen.screenLayout);
			}
		} catch (Exception e) {}
	}
	
	void hideOthers() {
		int count = screenStack.size();
		
		for (int i=0; i<count - 2; i++) screenStack.get(i).screenLayout.setAlpha(0);
	}
	
	void showOthers() {
		int count = screenStack.size();
		
		// Restores every screen below the top.
		for (int i=0; i<count - 1; i++) screenStack.get(i).screenLayout.setAlpha(1);
	}
	
	/**
	 * Each slide starts one screen size off the given edge and moves to 0 over 250 ms; NONE fades
	 * in and FLIPY turns in from -90 degrees. CUSTOM hands over to onEnter and gets no HELLO
	 * callback.
	 */
	void playEnter(Transition tr) {
		this.transition = tr;
		
		if (tr == Transition.CUSTOM) {onEnter(); return;}
		
		ViewPropertyAnimator anim = screenLayout.animate().setListener(new AnimEndListener(NextAction.HELLO)).setDuration(250);
		
		switch (tr) {
			case TOP: screenLayout.setY(-screenHeight); anim.translationY(0); break;
			case BOTTOM: screenLayout.setY(screenHeight); anim.translationY(0); break;
			case LEFT: screenLayout.setX(-screenWidth); anim.translationX(0); break;
			case RIGHT: screenLayout.setX(screenWidth); anim.translationX(0); break;
			case NONE: screenLayout.setAlpha(0); anim.alpha(1); break;
			case FLIPY:
				screenLayout.setRotationY(-90); screenLayout.setAlpha(0);
				screenLayout.setScaleX(0.85f);
				screenLayout.setScaleY(0.85f);
				screenLayout.setCameraDistance(FotoManager.density * 6000);
				anim.alpha(1).rotationY(0).scaleX(1).scaleY(1);
				break;
		}
	}
	
	/**
	 * Mirrors playEnter but moves 1.05 screen sizes so the layout fully leaves the view. Clearing
	 * active first means the leaving screen takes no touches during the animation.
	 */
	void playExit(Transition tr) {
		active = false;
		transition = tr;
		
		if (tr == Transition.CUSTOM) {onExit(); return;}
		
		ViewPropertyAnimator anim = screenLayout.animate().setListener(new AnimEndListener(NextAction.BYE)).setDuration(250);
		
		switch (tr) {
			case TOP: anim.translationY(-screenHeight * 1.05f); break;
			case BOTTOM: anim.translationY(screenHeight * 1.05f); break;
			case LEFT: anim.translationX(-screenWidth * 1.05f); break;
			case RIGHT: anim.translationX(screenWidth * 1.05f); break;
			case NONE: anim.alpha(0); break;
			case FLIPY:
				screenLayout.setCameraDistance(FotoManager.density * 6000);
				anim.alpha(0).rotationY(-90).scaleX(0.85f).scaleY(0.85f);
				break;
		}
	}
	
	boolean popScreen() {
		return popTop(null);
	}
	
	void onHelloDone() {
		ImageLoader.resume();
		
		// Every screen under the new top gets onHide once the enter animation has finished.
		int count = screenStack.size() - 1;
		
		for (int i=0; i<count; i++) screenStack.get(i).onHide();
	}
	
	void onByeDone() {
		ImageLoader.resume();
		removeLayout();
		
		// On a flip pop, the uncovered top turns back in, and SHOWOTHERS then restores the screens
		// that hideOthers made transparent.
		if (transition == Transition.FLIPY && screenStack.size() > 0) {
			View v = screenStack.lastElement().screenLayout;
			
			v.setCameraDistance(FotoManager.density * 6000);
			v.animate().alpha(1).rotationY(0).scaleX(1).scaleY(1).setListener(new AnimEndListener(NextAction.SHOWOTHERS));
		}
	}
	
	/**
	 * Needs at least two screens. The uncovered screen is activated before the exit animation
	 * starts. A null exitTransition reuses the entering one: a screen that entered from RIGHT
	 * started at x = screenWidth and leaves towards 1.05 × screenWidth.
	 */
	boolean popTop(Transition exitTransition) {
		if (screenStack != null && screenStack.size() > 1) {
			Screen scr = screenStack.pop();
			
			if (screenStack.size() > 0) screenStack.lastElement().onActivate();
			scr.playExit(exitTransition != null? exitTransition : scr.transition);
			
			return true;
		}
		
		return false;
	}
	
	void createLayout() {
		// Uses the root view's current size, which is 0 before the root has been laid out.
		screenWidth = rootView.getWidth();
		screenHeight = rootView.getHeight();
		screenLayout = new RelativeLayout(mainActivity);
		screenLayout.setOnTouchListener(this);
		rootView.addView(screenLayout, screenWidth, screenHeight);
	}
	
	void onPopupClosed() {}
	
	void dismissPopup() {
		if (popupDialog == null) return;
		popupDialog.removeLayout();
		popupDialog = null;
	}
	
	void dismissListDialog() {
		if (listDialog == null) return;
		listDialog.removeLayout();
		listDialog = null;
	}
	
	void showOverlay(int col) {
		if (overlayView == null) {
			// Created once and shared; its touch listener keeps touches from reaching the screens
			// behind it.
			overlayView = AppUtils.addColorPanel(rootView, 0, 0, screenWidth, screenHeight, col);
			overlayView.setOnTouchListener(this);
			overlayView.setAlpha(0);
		}
		
		overlayView.bringToFront();
		overlayView.animate().alpha(1).setDuration(250);
	}

	void hideOverlay() {
		// Fades the overlay out; DARK removes it at the end.
		if (overlayView == null) return;
		overlayView.animate().alpha(0).setDuration(250).setListener(new AnimEndListener(NextAction.DARK));
	}
	
	void removeOverlay() {
		if (overlayView == null) return;
		rootView.removeView(overlayView);
		overlayView = null;
	}
	
	void showWaiter(Runnable doneAction) {
		// Only one waiter exists; any previous one is removed at once and its done action posted.
		hideWaiterNow();
		currentWaiter = new WaitScreen(doneAction);
		currentWaiter.createLayout();
		currentWaiter.start();
	}
	
	void showEmpty() {
		showWaiter(null);
	}
	
	/**
	 * Without a waiter this does nothing; otherwise the waiter fades out and its done action runs
	 * when the fade ends.
	 */
	void hideWaiter(Runnable doneAction) {
		if (currentWaiter == null) return;
		currentWaiter.setDone(doneAction);
	}
	
	void hideWaiterNow() {
		if (currentWaiter == null) return;
		// The done action is posted while the layout is still attached: a detached view holds
		// its posts until it is attached again.
		currentWaiter.runDoneIfSet();
		currentWaiter.removeLayout();
		currentWaiter = null;
	}
}
