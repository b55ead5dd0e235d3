package com.solnodor.eureka.offers.privacymanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solnodor.eureka.offers.utils.Log;
import com.galvilor.privacy.IprivacyCallback;

/**
 * Records privacy manager results in default shared preferences under the keys OptedIn, Ineligible
 * and NotSupported.
 */
public class AppStartupPrivacyCallback implements IprivacyCallback
{
  private SharedPreferences.Editor mPrefEditor;
  private GetPermissionResponseListener mCallback;

  /**
   * Without a listener, permission results are only stored, never reported further.
   */
  public AppStartupPrivacyCallback( Context context )
  {
    mPrefEditor = PreferenceManager.getDefaultSharedPreferences( context ).edit();
  }

  public AppStartupPrivacyCallback( Context context, GetPermissionResponseListener callback )
  {
    mCallback = callback;
    mPrefEditor = PreferenceManager.getDefaultSharedPreferences( context ).edit();
  }

  @Override
  public void error( String task, String error )
  {
    Log.e( getClass().getSimpleName(), "Privacy manager error. Method: " + task + "; Error: " + error );
  }

  @Override
  public void getPermissionResponse( int status, boolean permit )
  {
    // Only STATUS_SUCCESS is stored and reported; any other status is ignored without a log or a
    // callback.
    if ( status == STATUS_SUCCESS )
    {
      mPrefEditor.putBoolean( "OptedIn", permit ).commit();
      Log.d( getClass().getSimpleName(), "getPermissionResponse() successful. Permit: " + permit );

      if ( mCallback != null )
      {
        // The success argument is always true here, because the callback is only reached for
        // STATUS_SUCCESS.
        mCallback.onGetPermissionResponse( true, permit );
      }
    }
  }

  @Override
  public void getTosResponse( int status, String tosID )
  {

  }

  @Override
  public void onIneligible()
  {
    mPrefEditor.putBoolean( "Ineligible", true ).commit();
    Log.d( getClass().getSimpleName(), "onIneligible()" );
  }

  @Override
  public void onNotSupported()
  {
    mPrefEditor.putBoolean( "NotSupported", true ).commit();
    Log.d( getClass().getSimpleName(), "onNotSupported()" );
  }

  @Override
  public void setPermissionResponse( int status, boolean permit )
  {

  }

  public interface GetPermissionResponseListener
  {
    /**
     * Triggered when the AppStartupPrivacyCallback is called
     *
     * @param success: whether or not the privacy manager call was successful
     * @param permit:  whether or not the user is permitting
     */
    void onGetPermissionResponse( boolean success, boolean permit );
  }
}
