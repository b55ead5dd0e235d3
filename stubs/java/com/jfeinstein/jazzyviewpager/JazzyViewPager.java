// Stand-in for the JazzyViewPager library: a ViewPager with a simple page transition, holding
// only the members this app calls.
package com.jfeinstein.jazzyviewpager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

/**
 * For Accordion, scales the two pages on either side of a scroll towards their shared edge, and
 * resets the scale in every other case. Unlike the library, the stub offers only two of its
 * effects.
 */
public class JazzyViewPager extends ViewPager {

    public enum TransitionEffect {
        Standard,
        Accordion
    }

    private TransitionEffect mEffect = TransitionEffect.Standard;
    private final SparseArray<Object> mObjs = new SparseArray<Object>();

    public JazzyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTransitionEffect(TransitionEffect effect) {
        mEffect = effect;
    }

    public void setObjectForPosition(Object obj, int position) {
        mObjs.put(position, obj);
    }

    private View findViewFromObject(int position) {
        Object obj = mObjs.get(position);
        PagerAdapter adapter = getAdapter();
        if (obj == null || adapter == null) {
            return null;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (adapter.isViewFromObject(child, obj)) {
                return child;
            }
        }
        return null;
    }

    @Override
    protected void onPageScrolled(int position, float offset, int offsetPixels) {
        if (offset == 0f || mEffect != TransitionEffect.Accordion) {
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).setScaleX(1f);
            }
        } else {
            View left = findViewFromObject(position);
            View right = findViewFromObject(position + 1);
            if (left != null) {
                left.setPivotX(left.getWidth());
                left.setScaleX(1f - offset);
            }
            if (right != null) {
                right.setPivotX(0f);
                right.setScaleX(offset);
            }
        }
        super.onPageScrolled(position, offset, offsetPixels);
    }
}
