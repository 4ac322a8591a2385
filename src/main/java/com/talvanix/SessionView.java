/*
 * Draws one session tile as a vertical stack of two custom views: a header strip with the session
 * name, and a clickable body with a progress pie, a percentage and a mastered/total fraction. Both
 * child views call checkUpdate from onMeasure. It rebuilds the shared static geometry and a
 * corner-mask bitmap only when the display width changes, so every tile reuses the same sizes.
 * Clicking the body or pressing Enter on it calls startSession, which either alerts about an empty
 * card set or stores the session globally and opens TopicActivity. The statics are written during
 * measuring and read in both onDraw methods, so drawing relies on measuring having run first.
 */
package com.talvanix;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.talvanix.data.Session;

public class SessionView extends LinearLayout {
    /**
     * Shared by every tile; set in checkUpdate from the display width and the activity's column
     * count.
     */
    protected static int sessionFieldWidth, sessionFieldHeight;
    /**
     * Mask drawn over the bottom of each body: opaque black outside the rounded corner shape and
     * transparent inside it.
     */
    protected static Bitmap bg;
    /**
     * Pie centre, percentage text baseline and width of the right-hand count column, in pixels
     * relative to the body view.
     */
    protected static int cx, cy, percentageHeight, rightSideWidth;

    protected final SessionsActivity sessionsActivity;
    protected final Session session;

    /**
     * Read once when the class loads, through ApplicationInfo's resources, and truncated to whole
     * pixels.
     */
    public static final int sessionFieldBorder = (int)ApplicationInfo.getResources().getDimension(R.dimen.sessionFieldBorder);
    public static final int sessionCircleRadius = (int)ApplicationInfo.getResources().getDimension(R.dimen.sessionCircleRadius);
    public static final int sessionFieldPadding = (int)ApplicationInfo.getResources().getDimension(R.dimen.sessionFieldPadding);
    public static final int sessionFieldFillet = (int)ApplicationInfo.getResources().getDimension(R.dimen.sessionFieldFillet);
    
    public SessionView(SessionsActivity sa, Session s) {
        super(sa);
        this.setOrientation(LinearLayout.VERTICAL);
        this.setPadding(sessionFieldBorder, sessionFieldBorder, sessionFieldBorder, sessionFieldBorder);
        
        // The children are added before session is assigned, but they only read sv.session later
        // in onDraw, after the constructor has finished.
        this.addView(new SessionViewTop(this));
        this.addView(new SessionViewBottom(this));
        
        sessionsActivity = sa;
        session = s;
    }

    protected void startSession() {
        // A session whose card set fails the validity check only shows an alert and does not
        // navigate.
        if (!Utilities.isValidCardsInSet(session.cards)) {
            Dialog.alert(getContext().getResources().getString(R.string.noCardsInSet));
        }
        else {
            // TopicActivity reads ApplicationInfo.currentSession in its onCreate, so it must be
            // set before the intent is started.
            ApplicationInfo.currentSession = session;
            final Intent topics = new Intent(getContext(), TopicActivity.class);
            getContext().startActivity(topics);
        }
    }
    
    /**
     * Starts at 0 so the first checkUpdate always computes the geometry; afterwards it holds the
     * width the statics were built for.
     */
    protected static int displayWidth = 0;

    /**
     * Recomputes only when the display width has changed, so a width change rebuilds the shared
     * values once for all tiles.
     */
    protected void checkUpdate() {
        if (ApplicationInfo.getDisplay().getWidth() != displayWidth) {
            displayWidth = ApplicationInfo.getDisplay().getWidth();
            
            // Each column gets an equal share of the width, minus the border on both sides; for
            // example width 480, 3 across and border 4 give 480/3 - 8 = 152.
            sessionFieldWidth = displayWidth / sessionsActivity.sessionsAcross - sessionFieldBorder * 2;

            // The pie sits 10 pixels in from the left plus one radius, and one padding plus one
            // radius down from the top.
            cx = sessionCircleRadius + 10;
            cy = sessionFieldPadding + sessionCircleRadius;
            // The percentage baseline is half a medium font size below the pie centre; onDraw then
            // shifts it by the paint's descent.
            percentageHeight = cy + (int)getResources().getDimension(R.dimen.fontMedium) / 2;

            rightSideWidth = sessionFieldWidth / 3;
            // The body fits the pie with padding above and below: padding + 2 × radius + padding.
            sessionFieldHeight = cy + sessionCircleRadius + sessionFieldPadding;

            // One pixel taller than the fillet, so the mask covers the whole curved part of the
            // bottom corners.
            bg = Bitmap.createBitmap(sessionFieldWidth, sessionFieldFillet + 1, Bitmap.Config.ARGB_8888);

            Canvas c = new Canvas(bg);
            Paint p = new Paint();
            p.setAntiAlias(true);
            p.setStyle(Paint.Style.FILL);
            p.setColor(Color.BLACK);
            // The rectangle starts one fillet above the bitmap's top, so only the lower rounded
            // corners fall inside the bitmap and its top edge stays straight.
            c.drawRoundRect(new RectF(0, -1 * sessionFieldFillet, bg.getWidth(), bg.getHeight()), sessionFieldFillet, sessionFieldFillet, p);

            // invert the alpha so only the area outside the rounded corners stays opaque
            for (int i = 0; i < bg.getWidth(); ++ i) {
                // XOR with 0xff000000 flips the alpha byte, turning the opaque rounded shape
                // transparent and the empty corners opaque black; this per-pixel loop runs only
                // when the width changes.
                for (int j = 0; j < bg.getHeight(); ++ j) {
                    bg.setPixel(i, j, bg.getPixel(i, j) ^ 0xff000000);
                }
            }
        }
    }

    /**
     * Header strip with its top corners rounded and its bottom edge square where it meets the
     * body.
     */
    static class SessionViewTop extends View {
        SessionView sv;

        public SessionViewTop(SessionView sv) {
            super(sv.getContext());
            this.sv = sv;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            sv.checkUpdate();

            // Height is the small font size plus padding; the width matches the body so the two
            // stay aligned.
            setMeasuredDimension(sessionFieldWidth, (int)getResources().getDimension(R.dimen.fontSmall2) + sessionFieldPadding);
        }
        
        @Override
        protected void onDraw(Canvas c) {
            Paint p = new Paint();
            p.setAntiAlias(true);
            p.setStyle(Paint.Style.FILL);
            p.setTextAlign(Align.CENTER);

            // The black fill shows through at the top corners, outside the rounded rectangle.
            c.drawColor(Color.BLACK);

            p.setColor(getResources().getColor(R.color.sessionHeader));

            // Extending the rectangle one fillet below the view pushes the bottom rounding out of
            // sight, leaving only the top corners rounded.
            c.drawRoundRect(new RectF(0, 0, getWidth(), getHeight() + sessionFieldFillet), sessionFieldFillet, sessionFieldFillet, p);

            p.setColor(Color.WHITE);
            p.setTextSize(getResources().getDimension(R.dimen.fontMedium));
            // The name is centred horizontally, with its baseline raised by the descent plus one
            // pixel so descenders stay inside the strip.
            c.drawText(sv.session.name, sessionFieldWidth / 2, getHeight() - p.descent() - 1, p);
        }
    }

    /**
     * Tile body: focusable and clickable, and it starts the session on a click or on Enter.
     */
    static class SessionViewBottom extends View {
        SessionView sv;
        
        public SessionViewBottom(SessionView sv) {
            super(sv.getContext());

            this.sv = sv;
            
            setFocusable(true);
            setClickable(true);
            // The platform menu-item background supplies the pressed and focused highlight, which
            // onDraw leaves visible by skipping its grey fill in those states.
            setBackgroundResource(android.R.drawable.menuitem_background);

            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    sv.startSession();
                }
            });
        }
        
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            sv.checkUpdate();

            setMeasuredDimension(sessionFieldWidth, sessionFieldHeight);
        }
        
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                sv.startSession();
                return true;
            }

            return super.onKeyDown(keyCode, event);
        }

        @Override
        protected void onDraw(Canvas c) {
            Paint p = new Paint();
            p.setAntiAlias(true);
            p.setStyle(Paint.Style.FILL);
            p.setTextAlign(Align.CENTER);
            p.setTextSize(getResources().getDimension(R.dimen.fontMedium));

            if (!isPressed() && !isFocused()) {
                p.setColor(0xffc6c6c6);
                c.drawRect(0, 0, getWidth(), getHeight(), p);
            }
            
            p.setColor(0xff333333);
            c.drawCircle(cx, cy, sessionCircleRadius, p);
            
            // The coloured wedge appears only when at least one card is mastered; otherwise just
            // the dark circle shows.
            if (sv.session.getMasteredCount() > 0) {
                // Integer percentage, rounded down; for example 7 mastered of 12 gives 700/12 =
                // 58, which is drawn red.
                final int perc = sv.session.getMasteredCount() * 100 / sv.session.numberOfCards;
                
                if (perc < 60) {
                    p.setColor(Color.RED);
                }
                else if (perc < 90) {
                    p.setColor(0xffcdcd00);
                }
                else {
                    p.setColor(Color.GREEN);
                }
                
                // The sweep starts at 270 degrees (the top) and runs clockwise; 7 of 12 gives
                // 2520/12 = 210 degrees, and useCenter true makes it a pie wedge.
                c.drawArc(new RectF(cx - sessionCircleRadius, cy - sessionCircleRadius, cx + sessionCircleRadius, cy + sessionCircleRadius), 270, sv.session.getMasteredCount() * 360 / sv.session.numberOfCards, true, p);
            }
            
            p.setColor(Color.WHITE);
            c.drawText(((sv.session.getMasteredCount() * 100 / sv.session.numberOfCards) + " %"), cx, percentageHeight - p.descent() / 2, p);
            p.setColor(Color.BLACK);
            // Mastered and total counts are stacked in the right third, centred at
            // sessionFieldWidth - rightSideWidth/2, with the total one medium font size lower to
            // form a fraction.
            c.drawText("" + sv.session.getMasteredCount(), sessionFieldWidth - rightSideWidth / 2, cy - p.descent() / 2, p);
            c.drawText("" + sv.session.numberOfCards, sessionFieldWidth - rightSideWidth / 2, cy + getResources().getDimension(R.dimen.fontMedium) - p.descent() / 2, p);
            final float width = p.measureText("" + sv.session.numberOfCards);
            p.setAntiAlias(false);
            // The fraction bar is as wide as the total's text, centred in the column at the pie
            // centre height; anti-aliasing is off so the one-pixel line stays crisp.
            c.drawLine(sessionFieldWidth - (rightSideWidth + width) / 2, cy, sessionFieldWidth - (rightSideWidth - width) / 2, cy, p);
            
            // Drawn last and aligned to the bottom edge, so the mask's opaque corners cover the
            // body's bottom corners.
            c.drawBitmap(bg, 0, getHeight() - bg.getHeight(), p);
        }
    }
}
