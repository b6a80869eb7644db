/*
 * An embedded wheel picker built on a ListView. It draws into a given parent instead of being
 * pushed on the screen stack, and uses Screen's touch handling for row taps. The list has an empty
 * spacer row before and after the items, so list position p shows items[p-1] and both ends can
 * reach the middle band. The scroll listener works out which row sits nearest that band and which
 * rows cross it. updateLabels redraws those rows in the accent color inside the band, and when
 * scrolling stops the nearest row is snapped to the middle and the listener is notified.
 */
package com.minetro.fofo;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ScrollPicker extends Screen {

	float viewHeight;
	float itemWidth;
	float itemHeight;
	ListView listView;
	Object[] items;
	int topIndex;
	/**
	 * A list position, not an item index: 0 and items.length + 1 are the spacers.
	 */
	int selectedIndex;
	boolean scrolling;
	/**
	 * Top of the row at topIndex in list coordinates, set by checkOffset and used by updateLabels.
	 */
	float offset;
	float textSize;
	interface Listener {
		void onSelected(ScrollPicker picker);
	}
	Listener listener;
	ViewGroup container;
	float leftPadding;

	Object getSelectedItem() {
		// Null while the list is moving or when a spacer is selected. With items A, B, C the list
		// has 5 rows, and selectedIndex 2 gives B.
		if (scrolling || selectedIndex <= 0 || selectedIndex >= items.length + 1) return null;
		return items[selectedIndex - 1];
	}
	
	void selectItem(Object item) {
		int count = items.length;
		
		for (int i=0; i<count; i++) if (items[i].equals(item)) {
			// Row i + 1 holds items[i]; the offset puts it in the middle band. An item that is not
			// found leaves the list where it is.
			listView.setSelectionFromTop(i + 1, (int) (viewHeight - itemHeight) / 2);
			scheduleUpdate();
			break;
		}
	}
	
	@Override
	void onClick(View v) {
		if (v.getId() == 1010) {
			// row ids are the list position plus 10000
			int idx = ((View) v.getParent()).getId() - 10000;
			listView.smoothScrollToPositionFromTop(idx, (int) ((viewHeight - itemHeight) / 2.0f));
		}
	}
	
	void scrollToPosition(int idx) {
		listView.smoothScrollToPositionFromTop(idx, (int) (viewHeight - itemHeight) / 2, 100);
	}
	
	class ItemAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// One spacer row at each end.
			return items.length + 2;
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(int i, View convertView, ViewGroup parent) {
			RelativeLayout rl;
			
			// A recycled row keeps its text view if it held an item; a null from setTextById means
			// the row must be rebuilt.
			if (convertView != null) rl = (RelativeLayout) convertView;
			else rl = new RelativeLayout(Screen.mainActivity);
			
			rl.setId(10000 + i);
			
			// first and last rows are empty spacers
			if (i == 0 || i > items.length) {
				rl.removeAllViews();
				// A spacer is half the height left around the middle band, so the first and last
				// items can be centered.
				AppUtils.addButton(rl, 1010, 0, 0, itemWidth, (int) ((viewHeight - itemHeight) / 2.0f), 0, null, false);
			} else {
				TextView tv = AppUtils.setTextById(rl, 1000, (String) items[i - 1], 1);

				if (tv == null) {
					rl.removeAllViews();
					AppUtils.addButton(rl, 1010, 0, 0, itemWidth, itemHeight, 0, ScrollPicker.this, false);
					tv = AppUtils.addSimpleText(rl, (String) items[i - 1], itemWidth / 2.0f + leftPadding, (int) ((itemHeight - textSize) / 2.0f), textSize, Color.LTGRAY, 1);
					tv.setId(1000);
				}
			}
			
			return rl;
		}
	}

	/**
	 * Sets active so that Screen.onTouch passes row taps to onClick. The middle band starts
	 * (height - itemH) / 2 from the top. container covers the band above the list, and two thin
	 * accent lines mark its top and bottom edges between 35% and 65% of the width, shifted by
	 * leftPad.
	 */
	void init(ViewGroup parent, float left, float top, float width, float height, float itemH, float tSize, Object[] items, Object selectedItem, float leftPad, Listener listen) {
		screenLayout = parent;
		leftPadding = leftPad;
		active = true;
		this.items = items;
		textSize = tSize;
		listener = listen;
		itemWidth = width;
		viewHeight = height;
		itemHeight = itemH;
		
		ViewGroup cp = AppUtils.addColorPanel(parent, left, top, width, height, 0);
		
		listView = new ListView(mainActivity);
		listView.setVerticalScrollBarEnabled(false);
		listView.setOnScrollListener(new ScrollHandler());
		listView.setAdapter(new ItemAdapter());
		listView.setDivider(null);
		cp.addView(listView, (int) width, (int) height);
		
		float sepTop = (int) (height - itemHeight) / 2;
		container = AppUtils.addColorPanel(cp, 0, sepTop, width, itemH, 0);
		float sepLeft = width * 0.35f + leftPad;
		float sepWidth = width * 0.3f;
		AppUtils.addColorPanel(cp, sepLeft, sepTop, sepWidth, FotoManager.scaleFactor, 0xFFE7295F);
		AppUtils.addColorPanel(cp, sepLeft, (int) (height + itemH) / 2 - FotoManager.scaleFactor, sepWidth, FotoManager.scaleFactor, 0xFFE7295F);
		
		selectItem(selectedItem);
	}
	
	void scheduleUpdate() {
		listView.post(this::scheduleLabelUpdate);
	}
	
	private void scheduleLabelUpdate() {
		updateLabels();
	}
	
	private class ScrollHandler implements AbsListView.OnScrollListener {
		int firstVisible;
		float firstY;
		
		@Override
		public void onScroll(AbsListView absListView, int firstVisibleItem, int i1, int i2) {
			View v = listView.findViewById(firstVisibleItem + 10000);
			
			if (v == null) return;
			
			firstVisible = firstVisibleItem;
			firstY = v.getY();
			checkOffset();
			updateLabels();
		}
		
		// Finds the row closest to the middle and the first row below it
		private void checkOffset() {
			// Walks down the rows from the first visible one, adding each row's height (spacers
			// are mid high). The first row whose top passes mid sets topIndex to the row above it.
			// The search stops as soon as the distance to mid grows, so the row before wins. With
			// mid 100, itemHeight 50 and row 1 at y -20, the distances are 120, 70, 20, then 30 at
			// row 4, giving selectedIndex 3, topIndex 3 and offset 80.
			int ty = 0;
			int idx = firstVisible;
			float minDiff = 29979;
			float y = firstY;
			float mid = (viewHeight - itemHeight) / 2.0f;
			
			for (; idx <= items.length + 1; y += idx == 0 || idx == items.length + 1? mid : itemHeight, idx++) {
				float diff = Math.abs(y - mid);
				
				if (y > mid && ty == 0) {
					topIndex = idx - 1;
					offset = y - itemHeight;
					ty = 1;
				}
				
				if (diff > minDiff) {
					selectedIndex = idx - 1;
					break;
				}
				
				minDiff = diff;
			}
		}
		
		private void finishScroll() {
			scrollToPosition(selectedIndex);
			if (listener != null) listener.onSelected(ScrollPicker.this);
		}
		
		@Override
		public void onScrollStateChanged(AbsListView absListView, int state) {
			// getSelectedItem only returns a value once scrolling stops; the snap and the listener
			// call are posted to run after this callback.
			if (state == SCROLL_STATE_IDLE) {
				scrolling = false;
				listView.post(this::finishScroll);
			}
			else scrolling = true;
		}
	}
	
	void updateLabels() {
		// The top of row topIndex relative to the band, plus vertical centering of the text; with
		// offset 80 and the band top at 100, the first label starts 20 above the band before
		// centering.
		float y = offset - (int) ((viewHeight - itemHeight) / 2.0f) + (int) ((itemHeight - textSize) / 2.0f);
		int idx = topIndex - 1;
		
		// Draws the two rows that can overlap the band, items[topIndex - 1] and items[topIndex],
		// in the accent color over the gray list text; indices out of range show an empty string.
		for (int j=0; j<2; idx++, y += itemHeight, j++) {
			String str = idx >= 0 && idx < items.length? (String) items[idx] : "";
			TextView text = AppUtils.setTextById(container, 1100 + j, str, 1);
			
			if (text == null) {
				text = AppUtils.addSimpleText(container, str, itemWidth / 2.0f + leftPadding, y, textSize, 0xFFE7295F, 1);
				text.setId(1100 + j);
			} else AppUtils.positionText(text, y, textSize);
		}
	}
}
