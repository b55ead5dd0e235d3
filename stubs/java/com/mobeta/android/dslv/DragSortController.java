// Stand-in for the DragSortListView library's DragSortController: turns touches on a
// DragSortListView into drags started on a row's drag handle and fling removes. Holds only the
// members this app calls.
package com.mobeta.android.dslv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

/**
 * Starts a drag on ACTION_DOWN over a row's visible drag handle and passes later moves and the
 * drop to the list. Otherwise it removes the row on a mostly horizontal fling that covers at least
 * a quarter of the list width. Only ON_DOWN and FLING_REMOVE exist here, so any other mode set
 * turns dragging or removal off, while the library can also start drags on a move or a long press
 * and remove rows on a click.
 */
public class DragSortController implements View.OnTouchListener {

    public static final int ON_DOWN = 0;
    public static final int FLING_REMOVE = 1;

    private final DragSortListView mList;
    private final GestureDetector mFlingDetector;
    private final Rect mRect = new Rect();
    private int mDragHandleId;
    private boolean mRemoveEnabled;
    private boolean mSortEnabled = true;
    private int mDragInitMode = ON_DOWN;
    private int mRemoveMode = FLING_REMOVE;
    private boolean mFlung;

    public DragSortController(DragSortListView list) {
        mList = list;
        mFlingDetector = new GestureDetector(list.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 == null || Math.abs(velocityX) <= Math.abs(velocityY)
                        || Math.abs(e2.getX() - e1.getX()) < mList.getWidth() / 4f) {
                    return false;
                }
                int position = mList.pointToPosition((int) e1.getX(), (int) e1.getY());
                if (position == AdapterView.INVALID_POSITION) {
                    return false;
                }
                mFlung = true;
                mList.removeItem(position);
                return true;
            }
        });
        mFlingDetector.setIsLongpressEnabled(false);
    }

    public void setDragHandleId(int id) {
        mDragHandleId = id;
    }

    public void setRemoveEnabled(boolean enabled) {
        mRemoveEnabled = enabled;
    }

    public void setSortEnabled(boolean enabled) {
        mSortEnabled = enabled;
    }

    public void setDragInitMode(int mode) {
        mDragInitMode = mode;
    }

    public void setRemoveMode(int mode) {
        mRemoveMode = mode;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        int action = ev.getActionMasked();
        if (mList.isDragging()) {
            if (action == MotionEvent.ACTION_MOVE) {
                mList.dragTo(ev.getY());
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mList.stopDrag(action == MotionEvent.ACTION_UP, ev.getY());
            }
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN && mSortEnabled && mDragInitMode == ON_DOWN
                && mList.isDragEnabled()) {
            int position = handlePosition(ev);
            if (position != AdapterView.INVALID_POSITION) {
                mList.startDrag(position, ev.getY());
                return true;
            }
        }
        if (mRemoveEnabled && mRemoveMode == FLING_REMOVE) {
            if (action == MotionEvent.ACTION_DOWN) {
                mFlung = false;
            }
            mFlingDetector.onTouchEvent(ev);
            if (mFlung) {
                // The list's own press and click tracking ends here.
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                mList.onTouchEvent(cancel);
                cancel.recycle();
                mFlung = false;
                return true;
            }
        }
        return false;
    }

    /** The position of the row whose shown drag handle is under the touch, or INVALID_POSITION. */
    private int handlePosition(MotionEvent ev) {
        int position = mList.pointToPosition((int) ev.getX(), (int) ev.getY());
        if (position == AdapterView.INVALID_POSITION) {
            return position;
        }
        View row = mList.getChildAt(position - mList.getFirstVisiblePosition());
        View handle = row.findViewById(mDragHandleId);
        if (handle == null || !handle.isShown()) {
            return AdapterView.INVALID_POSITION;
        }
        handle.getDrawingRect(mRect);
        mList.offsetDescendantRectToMyCoords(handle, mRect);
        return mRect.contains((int) ev.getX(), (int) ev.getY()) ? position : AdapterView.INVALID_POSITION;
    }

    Bitmap createFloatBitmap(View row) {
        if (row.getWidth() <= 0 || row.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(bitmap));
        return bitmap;
    }
}
