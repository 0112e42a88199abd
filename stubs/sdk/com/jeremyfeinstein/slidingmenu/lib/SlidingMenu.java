// Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib): a small working
// replacement. A FrameLayout holding a "behind" menu container at the left and an "above" content
// container over it. showMenu() shows the menu and shifts the content right by the menu width
// (setBehindWidth, else this view's width minus setBehindOffsetRes); showContent() hides the menu
// and puts the content back; a tap on the shifted content closes the menu. The canvas
// transformers are applied when each part is drawn; the other setters are kept as state only.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int TOUCHMODE_FULLSCREEN = 1;

    public interface CanvasTransformer {
        void transformCanvas(Canvas canvas, float percentOpen);
    }

    private final FrameLayout behind;
    private final FrameLayout above;
    private boolean showing;
    private int behindWidth = -1, behindOffset, shadowWidth, touchModeAbove = TOUCHMODE_FULLSCREEN;
    private boolean fadeEnabled = true, slidingEnabled = true;
    private float fadeDegree, behindScrollScale;
    private CanvasTransformer behindTransformer, aboveTransformer;

    public SlidingMenu(Context context) {
        super(context);
        behind = new FrameLayout(context);
        above = new FrameLayout(context);
        behind.setVisibility(View.GONE);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.START));
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Puts the view into the above (content) part, replacing what was there. */
    public void setContent(View view) {
        above.removeAllViews();
        above.addView(view);
    }

    /** Puts the view into the behind (menu) part, replacing what was there. */
    public void setMenu(View view) {
        behind.removeAllViews();
        behind.addView(view);
    }

    private int openWidth(int totalWidth) {
        if (behindWidth > 0) {
            return behindWidth;
        }
        return Math.max(0, totalWidth - behindOffset);
    }

    private void place() {
        behind.setVisibility(showing ? View.VISIBLE : View.GONE);
        above.setTranslationX(showing ? openWidth(getWidth()) : 0);
        invalidate();
    }

    public void showMenu() { showing = true; place(); }

    public void showContent() { showing = false; place(); }

    public void toggle() {
        if (showing) {
            showContent();
        } else {
            showMenu();
        }
    }

    public void setShadowWidthRes(int resId) { shadowWidth = getResources().getDimensionPixelSize(resId); }

    public void setTouchModeAbove(int mode) { touchModeAbove = mode; }

    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        behindWidth = -1;
        requestLayout();
        place();
    }

    public void setBehindWidth(int width) {
        behindWidth = width;
        requestLayout();
        place();
    }

    public void setFadeEnabled(boolean enabled) { fadeEnabled = enabled; }

    public void setFadeDegree(float degree) { fadeDegree = degree; }

    public void setBehindScrollScale(float scale) { behindScrollScale = scale; }

    public void setBehindCanvasTransformer(CanvasTransformer t) { behindTransformer = t; }

    public void setAboveCanvasTransformer(CanvasTransformer t) { aboveTransformer = t; }

    public void setSlidingEnabled(boolean enabled) { slidingEnabled = enabled; }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int open = openWidth(MeasureSpec.getSize(widthSpec));
        behind.getLayoutParams().width = open > 0 ? open : LayoutParams.MATCH_PARENT;
        super.onMeasure(widthSpec, heightSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        above.setTranslationX(showing ? openWidth(w) : 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (showing && ev.getActionMasked() == MotionEvent.ACTION_DOWN
                && ev.getX() >= openWidth(getWidth())) {
            showContent();
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        CanvasTransformer t = child == behind ? behindTransformer : child == above ? aboveTransformer : null;
        if (t == null) {
            return super.drawChild(canvas, child, drawingTime);
        }
        int saved = canvas.save();
        t.transformCanvas(canvas, showing ? 1f : 0f);
        boolean more = super.drawChild(canvas, child, drawingTime);
        canvas.restoreToCount(saved);
        return more;
    }
}
