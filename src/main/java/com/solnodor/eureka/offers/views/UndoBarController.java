package com.solnodor.eureka.offers.views;

import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import com.solnodor.eureka.offers.R;

/**
 * Shows a message with an Undo button in the given bar (R.layout.undobar) and hides it again
 * after HIDE_DELAY. Pressing Undo hides the bar and hands the token back to the listener.
 */
public class UndoBarController {

	/**
	 * The delay is in milliseconds, as postDelayed takes it.
	 */
	private static final long HIDE_DELAY = 5000;

	private View mBarView;
	private TextView mMessageView;
	private UndoListener mUndoListener;
	private Parcelable mUndoToken;
	/**
	 * The handler belongs to the thread that builds the controller, and the hide runs on that
	 * thread.
	 */
	private Handler mHideHandler = new Handler();

	public interface UndoListener {
		void onUndo(Parcelable token);
	}

	public UndoBarController(View undoBarView, UndoListener undoListener) {
		mBarView = undoBarView;
		mUndoListener = undoListener;
		mMessageView = (TextView) mBarView.findViewById(R.id.undobar_message);
		mBarView.findViewById(R.id.undobar_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Hiding first cancels the pending timed hide. The token passed is the one from
				// the latest showUndoBar, or null if the bar was never shown.
				hideUndoBar();
				mUndoListener.onUndo(mUndoToken);
			}
		});
	}

	/**
	 * The bar is shown at once whatever immediate says; a new call restarts the hide delay.
	 */
	public void showUndoBar(boolean immediate, CharSequence message, Parcelable undoToken) {
		// This replaces any earlier token, so only the latest action can be undone.
		mUndoToken = undoToken;
		mMessageView.setText(message);
		mBarView.setVisibility(View.VISIBLE);
		// Removing the old callback leaves only one hide pending, so a new message gets the full
		// HIDE_DELAY.
		mHideHandler.removeCallbacks(mHideRunnable);
		mHideHandler.postDelayed(mHideRunnable, HIDE_DELAY);
	}

	private void hideUndoBar() {
		mHideHandler.removeCallbacks(mHideRunnable);
		mBarView.setVisibility(View.GONE);
	}

	private Runnable mHideRunnable = new Runnable() {
		@Override
		public void run() {
			hideUndoBar();
		}
	};
}
