// Stand-in for the DragSortListView library: a ListView whose rows are reordered by dragging
// (DropListener) and removed by a fling (RemoveListener), driven by a DragSortController. Holds
// only the members this app calls.
package com.mobeta.android.dslv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * Draws a translucent bitmap of the dragged row under the finger and, on drop, reports the visible
 * row under the finger as the target. Unlike the library, the other rows do not shift to open a
 * gap during the drag, and the list does not scroll when the finger nears an edge.
 */
public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    private DropListener mDropListener;
    private RemoveListener mRemoveListener;
    private DragSortController mFloatViewManager;
    private boolean mDragEnabled = true;
    private boolean mBlockLayoutChildren;
    private int mDragPos = INVALID_POSITION;
    private Bitmap mFloatBitmap;
    private float mFloatTop;
    private float mTouchOffset;
    private final Paint mFloatPaint = new Paint();

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFloatPaint.setAlpha(180);
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        mRemoveListener = listener;
    }

    public void setFloatViewManager(DragSortController manager) {
        mFloatViewManager = manager;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public boolean isDragEnabled() {
        return mDragEnabled;
    }

    public void setBlockLayoutChildren(boolean block) {
        mBlockLayoutChildren = block;
    }

    @Override
    protected void layoutChildren() {
        if (!mBlockLayoutChildren) {
            super.layoutChildren();
        }
    }

    boolean isDragging() {
        return mDragPos != INVALID_POSITION;
    }

    void startDrag(int position, float y) {
        View row = getChildAt(position - getFirstVisiblePosition());
        mDragPos = position;
        mTouchOffset = y - row.getTop();
        mFloatTop = row.getTop();
        mFloatBitmap = mFloatViewManager != null ? mFloatViewManager.createFloatBitmap(row) : null;
        invalidate();
    }

    void dragTo(float y) {
        mFloatTop = y - mTouchOffset;
        invalidate();
    }

    void stopDrag(boolean dropped, float y) {
        int from = mDragPos;
        mDragPos = INVALID_POSITION;
        if (mFloatBitmap != null) {
            mFloatBitmap.recycle();
            mFloatBitmap = null;
        }
        invalidate();
        if (dropped && mDropListener != null) {
            mDropListener.drop(from, positionForY(y));
        }
    }

    void removeItem(int which) {
        if (mRemoveListener != null) {
            mRemoveListener.remove(which);
        }
    }

    /** The adapter position of the row at y, clamped to the rows shown. */
    private int positionForY(float y) {
        int count = getChildCount();
        int i = 0;
        while (i < count - 1 && y >= getChildAt(i).getBottom()) {
            i++;
        }
        int pos = getFirstVisiblePosition() + i;
        return Math.max(0, Math.min(pos, getAdapter().getCount() - 1));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mFloatBitmap != null) {
            canvas.drawBitmap(mFloatBitmap, 0, mFloatTop, mFloatPaint);
        }
    }
}
