// Stand-in for the SlidingUpPanel library: a layout whose second child is a panel showing
// panelHeight px at the bottom when collapsed and its full height when expanded; a tap on the
// drag view toggles it. Holds only the members this app calls.
package com.sothree.slidinguppanel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * setExpanded flips the state, re-runs layout and tells the listener; onMeasure sizes the first
 * child to the height above the collapsed panel, and dispatchDraw paints the shadow ending at the
 * panel's top.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);

        void onPanelCollapsed(View panel);

        void onPanelExpanded(View panel);
    }

    private Drawable mShadowDrawable;
    private int mPanelHeight;
    private boolean mExpanded;
    private PanelSlideListener mListener;

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void setShadowDrawable(Drawable drawable) {
        mShadowDrawable = drawable;
        invalidate();
    }

    public void setPanelHeight(int height) {
        mPanelHeight = height;
        requestLayout();
    }

    public void setDragView(View dragView) {
        dragView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setExpanded(!mExpanded);
            }
        });
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        mListener = listener;
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    public void collapsePane() {
        setExpanded(false);
    }

    private void setExpanded(boolean expanded) {
        if (mExpanded == expanded) {
            return;
        }
        mExpanded = expanded;
        requestLayout();
        invalidate();
        View panel = getChildAt(1);
        if (mListener != null && panel != null) {
            // Unlike the library, which animates the panel and reports many fractional offsets
            // while it slides, this stub jumps at once and reports only 0 or 1.
            mListener.onPanelSlide(panel, expanded ? 1f : 0f);
            if (expanded) {
                mListener.onPanelExpanded(panel);
            } else {
                mListener.onPanelCollapsed(panel);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        View main = getChildAt(0);
        if (main != null) {
            main.measure(widthSpec, MeasureSpec.makeMeasureSpec(
                    Math.max(0, height - mPanelHeight), MeasureSpec.EXACTLY));
        }
        View panel = getChildAt(1);
        if (panel != null) {
            int panelSpec = panel.getLayoutParams().height == LayoutParams.MATCH_PARENT
                    ? MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
            panel.measure(widthSpec, panelSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        View main = getChildAt(0);
        if (main != null) {
            main.layout(0, 0, width, main.getMeasuredHeight());
        }
        View panel = getChildAt(1);
        if (panel != null) {
            int top = mExpanded ? height - panel.getMeasuredHeight() : height - mPanelHeight;
            panel.layout(0, top, width, top + panel.getMeasuredHeight());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        View panel = getChildAt(1);
        if (mShadowDrawable != null && panel != null) {
            int shadowHeight = mShadowDrawable.getIntrinsicHeight();
            if (shadowHeight <= 0) {
                shadowHeight = (int) (8 * getResources().getDisplayMetrics().density);
            }
            mShadowDrawable.setBounds(0, panel.getTop() - shadowHeight, getWidth(),
                    panel.getTop());
            mShadowDrawable.draw(canvas);
        }
    }
}
