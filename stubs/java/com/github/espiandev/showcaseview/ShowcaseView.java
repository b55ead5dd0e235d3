// Stand-in for the ShowcaseView library: an overlay over the activity that rings a target view
// and shows a title and text, dismissed on a tap. Holds only the members this app calls.
package com.github.espiandev.showcaseview;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Places the text box under or over a stroked ring round the target, and calls the listener when
 * the view is attached and again when it is removed. Unlike the library, this stub draws no dimmed
 * backdrop and no OK button, and ignores ConfigOptions, which has no fields here.
 */
public class ShowcaseView extends FrameLayout {

    public interface OnShowcaseEventListener {
        void onShowcaseViewHide(ShowcaseView showcaseView);

        void onShowcaseViewShow(ShowcaseView showcaseView);
    }

    public static class ConfigOptions {
    }

    private final View mTarget;
    private final LinearLayout mTextBox;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int[] mLocation = new int[2];
    private final int[] mTargetLocation = new int[2];
    private OnShowcaseEventListener mListener;
    private ValueAnimator mGesture;
    private float mGestureX;
    private float mGestureY;

    private ShowcaseView(Context context, View target, String title, String text) {
        super(context);
        mTarget = target;
        setWillNotDraw(false);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(dp(4));
        mPaint.setColor(0xFFFFFFFF);

        mTextBox = new LinearLayout(context);
        mTextBox.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) dp(16);
        mTextBox.setPadding(pad, pad, pad, pad);
        TextView titleTV = new TextView(context);
        titleTV.setText(title);
        titleTV.setTextColor(0xFFFFFFFF);
        titleTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        mTextBox.addView(titleTV);
        if (!TextUtils.isEmpty(text)) {
            TextView textTV = new TextView(context);
            textTV.setText(text);
            textTV.setTextColor(0xFFFFFFFF);
            mTextBox.addView(textTV);
        }
        addView(mTextBox, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public static ShowcaseView insertShowcaseView(View target, Activity activity, String title,
            String text, ConfigOptions options) {
        ShowcaseView sv = new ShowcaseView(activity, target, title, text);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(sv,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        return sv;
    }

    public void setShowcaseColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    /**
     * Colours only the text box, while the library paints this colour over the backdrop around the
     * ring.
     */
    public void setBackColor(int color) {
        mTextBox.setBackgroundColor(color);
    }

    public void setOnShowcaseEventListener(OnShowcaseEventListener listener) {
        mListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mListener != null) {
            mListener.onShowcaseViewShow(this);
        }
    }

    /** Moves a finger mark once from the start point to the end point (screen coordinates). */
    public void animateGesture(final float startX, final float startY, final float endX,
            final float endY) {
        mGestureX = startX;
        mGestureY = startY;
        mGesture = ValueAnimator.ofFloat(0f, 1f);
        mGesture.setDuration(1500);
        mGesture.setStartDelay(500);
        mGesture.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (Float) animation.getAnimatedValue();
                mGestureX = startX + (endX - startX) * f;
                mGestureY = startY + (endY - startY) * f;
                invalidate();
            }
        });
        mGesture.start();
    }

    public void hide() {
        if (getParent() == null) {
            return;
        }
        if (mGesture != null) {
            mGesture.cancel();
        }
        ((ViewGroup) getParent()).removeView(this);
        if (mListener != null) {
            mListener.onShowcaseViewHide(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches on the ringed target pass through so it can still be used.
        if (event.getAction() == MotionEvent.ACTION_DOWN && isOnTarget(event)) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            hide();
        }
        return true;
    }

    private boolean isOnTarget(MotionEvent event) {
        getLocationOnScreen(mLocation);
        mTarget.getLocationOnScreen(mTargetLocation);
        float x = event.getX() + mLocation[0] - mTargetLocation[0];
        float y = event.getY() + mLocation[1] - mTargetLocation[1];
        return x >= 0 && y >= 0 && x < mTarget.getWidth() && y < mTarget.getHeight();
    }

    /** The ring round the target, in this view's coordinates: centre x, centre y, radius. */
    private float[] ring() {
        getLocationOnScreen(mLocation);
        mTarget.getLocationOnScreen(mTargetLocation);
        return new float[] {mTargetLocation[0] - mLocation[0] + mTarget.getWidth() / 2f,
                mTargetLocation[1] - mLocation[1] + mTarget.getHeight() / 2f,
                Math.max(mTarget.getWidth(), mTarget.getHeight()) / 2f};
    }

    /** The text goes just below the ring, or above it where there is no room below. */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        float[] ring = ring();
        int height = mTextBox.getMeasuredHeight();
        int textTop = (int) (ring[1] + ring[2]);
        if (textTop + height > bottom - top) {
            textTop = Math.max(0, (int) (ring[1] - ring[2]) - height);
        }
        mTextBox.layout(0, textTop, right - left, textTop + height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float[] ring = ring();
        mPaint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(ring[0], ring[1], ring[2], mPaint);
        if (mGesture != null && mGesture.isRunning()) {
            mPaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(mGestureX - mLocation[0], mGestureY - mLocation[1], dp(16), mPaint);
        }
    }

    private float dp(int value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
