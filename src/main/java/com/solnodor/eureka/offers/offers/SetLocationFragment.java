package com.solnodor.eureka.offers.offers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.solnodor.eureka.offers.MainActivity;
import com.solnodor.eureka.offers.R;
import com.solnodor.eureka.offers.utils.Util;

/**
 * Dialog for choosing between auto locate and a custom ZIP; changes are written to default shared
 * preferences only when OK is pressed with a changed setting, or reverted on Cancel.
 */
public class SetLocationFragment extends DialogFragment implements View.OnClickListener
{
  private MainActivity mActivity;
  private AlertDialog mDialog;
  private Button mPositiveButton;
  private Button mNegativeButton;

  private SharedPreferences mPrefMgr;
  private SharedPreferences.Editor mPrefEditor;

  private View mRootView;
  private EditText mZipET;
  private String mPreviousZip;

  private String mAutoLocateKey;
  private boolean mHadAutoLocate;
  private boolean mAutoLocate;

  public static final String CUSTOM_ZIP_KEY = "CustomZip";

  @Override
  public void onAttach( Activity activity )
  {
    super.onAttach( activity );
    mActivity = (MainActivity) activity;
  }

  @Override
  public void onCreate( Bundle savedInstanceState )
  {
    super.onCreate( savedInstanceState );

    mPrefMgr = PreferenceManager.getDefaultSharedPreferences( mActivity );
    mPrefEditor = mPrefMgr.edit();
    mAutoLocateKey = getResources().getString( R.string.location_preference_key );
    // Auto locate defaults to on when the preference has never been written; this starting value
    // is kept so Cancel can restore it.
    mHadAutoLocate = mPrefMgr.getBoolean( mAutoLocateKey, true );

    mAutoLocate = mHadAutoLocate;
  }

  @Override
  public Dialog onCreateDialog( Bundle savedInstanceState )
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
    builder.setTitle( getResources().getString( R.string.set_location ) );
    // Null listeners here; the real handlers are attached in onShow so a click can leave the
    // dialog open on a bad ZIP instead of auto-dismissing.
    builder.setPositiveButton( getResources().getString( R.string.dialog_ok ), null );
    builder.setNegativeButton( getResources().getString( R.string.dialog_cancel ), null );

    // Get the layout inflater
    mRootView = mActivity.getLayoutInflater().inflate( R.layout.dialog_set_location, null );
    initUIElements();

    // Inflate and set the layout for the dialog
    // Pass null as the parent view because its going in the dialog layout
    builder.setView( mRootView );

    // Create the AlertDialog object and return it
    mDialog = builder.create();

    mDialog.setOnShowListener( new DialogInterface.OnShowListener()
    {
      @Override
      public void onShow( DialogInterface dialog )
      {
        // Buttons only exist once the dialog is shown, so they are fetched here rather than in
        // onCreateDialog.
        mPositiveButton = mDialog.getButton( DialogInterface.BUTTON_POSITIVE );
        mNegativeButton = mDialog.getButton( DialogInterface.BUTTON_NEGATIVE );

        mPositiveButton.setOnClickListener( SetLocationFragment.this );
        mNegativeButton.setOnClickListener( SetLocationFragment.this );
      }
    });

    return mDialog;
  }

  @Override
  public void onClick( View v )
  {
    // get zip from edit text box
    String zip = mZipET.getText().toString();

    if ( v.equals( mPositiveButton ) )
    {
      // if auto locate is enabled, don't care about ZIP
      if ( !mAutoLocate )
      {
        if ( validZip( zip ))
        {
          // Nothing is written or refreshed when neither the switch nor the ZIP changed; the
          // dialog still closes.
          if ( settingChanged() )
          {
            // set custom location upon exit
            mPrefEditor.putString( CUSTOM_ZIP_KEY, zip );
            mPrefEditor.commit();
            mActivity.refreshOffers();
          }
          dismiss();
        }
        else
        {
          showCustomLocationError();
        }
      }
      else
      {
        if ( settingChanged() )
        {
          // The auto locate boolean was already put on the editor by the switch listener, so
          // commit alone persists it.
          mPrefEditor.commit();
          // mActivity can be null here, so it is fetched again before refreshOffers is called on
          // it.
          if ( mActivity == null )
          {
            mActivity = (MainActivity) getActivity();
          }
          mActivity.refreshOffers( true );
        }
        dismiss();
      }

    }
    else
    {
      // Cancel was selected - do nothing, and set the auto locate switch back to original value
      mPrefEditor.putBoolean( mAutoLocateKey, mHadAutoLocate ).commit();
      dismiss();
    }
  }


  private void initUIElements()
  {
    // initialize the switch
    Switch autoLocateSwitch = (Switch) mRootView.findViewById( R.id.autoLocationSwitch );
    autoLocateSwitch.setChecked( mAutoLocate );

    // initialize the previous used custom location, if any
    mZipET = (EditText) mRootView.findViewById( R.id.zipET );
    // An empty string means no custom ZIP was ever saved, so the field is left blank.
    mPreviousZip = mPrefMgr.getString( CUSTOM_ZIP_KEY, "" );

    if ( mPreviousZip != null && mPreviousZip.length() > 0 )
    {
      mZipET.setText( mPreviousZip );
    }

    autoLocateSwitch.setOnCheckedChangeListener( new Switch.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
      {
        // if auto locate is on, check to see if the location services are enabled
        if ( isChecked && !Util.getLocationServicesEnabled( mActivity ) )
        {
          // alert user to auto locate error
          Util.showLocationDialog(mActivity, R.string.auto_locate_error, false);
          // Unchecking re-enters this listener with isChecked false, which records auto locate as
          // off.
          buttonView.setChecked( false );
        }
        else
        {
          // set auto locate to isChecked and write to shared preferences
          mAutoLocate = isChecked;
          mPrefEditor.putBoolean( mAutoLocateKey, isChecked );
          setCustomLocation( isChecked );
        }
      }
    });

    // Applies the enabled state and label color for the starting switch value, since setChecked
    // above ran before the listener was attached.
    setCustomLocation(mAutoLocate);
  }

  private void setCustomLocation( boolean autoLocate )
  {
    TextView setCustomLocationTV = (TextView) mRootView.findViewById( R.id.setCustomLocationTV );
    mZipET.setEnabled(!autoLocate);

    setCustomLocationTV.setTextColor(autoLocate ? getResources().getColor(R.color.disabled_gray) :
                                     getResources().getColor(R.color.black));
  }


  private void showCustomLocationError()
  {
    Toast.makeText( mActivity, getResources().getString( R.string.zip_error ), Toast.LENGTH_LONG ).show();
  }

  private boolean validZip( String zip )
  {
    // for now just check the length of the string
    if ( zip != null && zip.length() == 5 )
    {
      return true;
    }

    return false;
  }

  private boolean settingChanged()
  {
    // check to see if anything was changed
    return ( mHadAutoLocate != mAutoLocate ) || !mZipET.getText().toString().equals( mPreviousZip );
  }

}
