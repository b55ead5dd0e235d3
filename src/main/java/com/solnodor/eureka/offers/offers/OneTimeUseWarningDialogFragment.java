/*
 * Shows a cancelable warning dialog with a "don't ask" checkbox. On OK it saves whether to show
 * the warning again and then tells the host activity. The host must implement
 * OnWarningAcceptedListener, which is checked in onAttach. The preferences editor is made in
 * onCreate, which Android runs before onCreateDialog, so both exist by the time a button is
 * pressed. Cancel just closes the dialog and leaves the preference and the callback alone.
 */
package com.solnodor.eureka.offers.offers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.solnodor.eureka.offers.R;
import com.solnodor.eureka.offers.utils.UiHelper;

public class OneTimeUseWarningDialogFragment extends DialogFragment {

    private OnWarningAcceptedListener mCallback;

    public interface OnWarningAcceptedListener {
        public void onWarningAccepted();
    }

    private SharedPreferences.Editor mPrefsEditor;

    public OneTimeUseWarningDialogFragment() {}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Fails at attach time with a clearer message when the host activity lacks the
            // interface, instead of failing later at the OK click.
            mCallback = (OnWarningAcceptedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnWarningAcceptedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPrefsEditor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Context contextWrapper = UiHelper.getContextWrapper(getActivity());

        LayoutInflater inflater = (LayoutInflater) contextWrapper.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the AlertDialog takes the view through setView.
        View checkboxLayout = inflater.inflate(R.layout.dont_ask_checkbox, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(contextWrapper);
        builder.setCancelable(true);
        builder.setView(checkboxLayout);

        builder.setTitle(R.string.one_time_use_warning_title);
        builder.setMessage(R.string.one_time_use_warning_message);

        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                CheckBox cb = (CheckBox) ((AlertDialog) dialogInterface).findViewById(R.id.dontAskCB);
                // Stores the inverse of the checkbox: ticking it writes false under the
                // show-warning key, and leaving it unticked writes true. commit() writes
                // synchronously before the callback runs.
                mPrefsEditor.putBoolean(contextWrapper.getString(R.string.show_one_time_use_warning_preference_key), !cb.isChecked()).commit();
                mCallback.onWarningAccepted();
                dialogInterface.dismiss();
            }
        });

        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        return builder.create();
    }
}
