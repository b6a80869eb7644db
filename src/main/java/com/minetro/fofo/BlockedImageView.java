/*
 * Shows an image and, after setBlocked(true), strikes it with a translucent red diagonal drawn
 * over it in onDraw; setBlocked creates the paint and rectangle that onDraw needs, and
 * setBlocked(false) drops the paint to stop the strike.
 */
package com.minetro.fofo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.widget.ImageView;

//---- BlockedImageView --------------------------------------
public class BlockedImageView extends ImageView {
	boolean blocked;
	Paint strikePaint;
	Rect bounds;

	public BlockedImageView(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (blocked && strikePaint != null) {
			// Stroke width scales with view width in integer arithmetic: a 320-pixel-wide view
			// gets 20, a 160-pixel view gets 10.
			strikePaint.setStrokeWidth(getWidth() * 20 / 320);
			canvas.save();
			bounds.set(0, 0, getHeight(), getHeight());
			canvas.clipRect(bounds);
			canvas.drawLine(0, 0,
					getHeight(), getHeight(), strikePaint);
			canvas.restore();
		}
	}

	void setBlocked(boolean b) {
		blocked = b;
		if (blocked) {
			strikePaint = new Paint();
			strikePaint.setColor(Color.argb(204, 255, 0, 0));
			strikePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

			// onDraw sets bounds to the view height of each draw.
			bounds = new Rect(0, 0, getHeight(), getHeight());
		} else if (strikePaint != null)
			strikePaint = null;
	}
}
