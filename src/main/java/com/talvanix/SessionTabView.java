/*
 * Provides one equal-width tab, an icon above a small label, for the deck at a given index. onDraw
 * checks whether that index is the active data file and switches between the active and normal
 * icon, white and default text, and a translucent highlight. A click makes its deck active,
 * reloads the sessions screen, and invalidates the parent so every sibling tab redraws and updates
 * its highlight.
 */
package com.talvanix;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvanix.data.DataFile;

public class SessionTabView extends LinearLayout implements View.OnClickListener {

	private final SessionsActivity sa;
	private final int index;
	private final ImageView iv;
	private final TextView tv;
	private final int defaultColor;

	public SessionTabView(final SessionsActivity sa, final int index) {
		super(sa);
		this.sa = sa;
		this.index = index;

		setPadding(2, 2, 2, 4);
		setOrientation(LinearLayout.VERTICAL);
		setFocusable(true);
		setClickable(true);
		setBackgroundResource(android.R.drawable.menuitem_background);
		setOnClickListener(this);

		final LayoutParams tabParams = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		tabParams.weight = 1.0f;
		setLayoutParams(tabParams);

		iv = new ImageView(sa);
		iv.setImageResource(Constants.deckTabIcons[index]);
		addView(iv);

		tv = new TextView(sa);
		tv.setText(Constants.deckDescs[index]);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.fontVerySmall));
		// Keeps the label's normal text color so onDraw can restore it after the white active
		// color; red is used only if the state has no color.
		defaultColor = tv.getTextColors().getColorForState(EMPTY_STATE_SET, Color.RED);
		final LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		textParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
		tv.setLayoutParams(textParams);
		addView(tv);
	}

	@Override
	protected void onDraw(final Canvas c) {
		if (DataFile.getActiveInt() == index) {
			iv.setImageResource(Constants.activeDeckTabIcons[index]);
			tv.setTextColor(Color.WHITE);
			final Paint p = new Paint();
			p.setAntiAlias(true);
			p.setStyle(Paint.Style.FILL);
			p.setColor(0x40FFFFFF);
			// ViewGroup draws its children after onDraw, so this rounded rectangle, white at alpha
			// 0x40, sits beneath the icon and label.
			c.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), 4, 4, p);
		} else {
			iv.setImageResource(Constants.deckTabIcons[index]);
			tv.setTextColor(defaultColor);
		}
	}

	@Override
	public void onClick(final View v) {
		// Switching the active file alone does not repaint other tabs, so the parent is
		// invalidated after the screen reloads.
		DataFile.setActive(index);
		sa.loadSessionsScreen();
		((View) getParent()).invalidate();
	}

}
