package com.solnodor.eureka.offers.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.view.Display;
import android.view.Surface;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens an installed app, or sends the user to its Play Store page,
 * following redirect links to find that page when needed.
 */
public class AppLinker
{
  /**
   * Upper bound on HTTP hops in getRedirectedUri; once it is reached, the last Location value seen
   * becomes the result.
   */
  private static final int MAX_REDIRECTS = 10;

  private String mPackageName;
  private Activity mActivity;
  private String mUri;

  private OnLinkOpenedListener mLinkOpenedListener;
  /**
   * Volatile because the dialog's cancel listener writes it on the UI thread while the worker
   * thread reads it.
   */
  private volatile boolean mRedirectLoadingCanceled = false;
  /**
   * Set by the worker thread after one resolution pass, so a second pass through
   * handleAppNotInstalled throws instead of resolving again.
   */
  private boolean mRedirectionComplete = false;

  public AppLinker( Activity context, String packageName )
  {
    mActivity = context;
    mPackageName = packageName;
    mUri = generatePlayDeeplinkUri( packageName );
  }

  public AppLinker( Activity context, String packageName, String url )
  {
    mActivity = context;
    mPackageName = packageName;
    mUri = url;
  }

  public void setOnLinkOpenedListener( OnLinkOpenedListener listener )
  {
    mLinkOpenedListener = listener;
  }

  public void openApp()
  {
    if ( isAppInstalled() )
    {
      mActivity.startActivity( mActivity.getPackageManager().getLaunchIntentForPackage( mPackageName ) );
      // True means the app was already installed; the store paths below report false.
      callListener( true );
    }
    else
    {
      handleAppNotInstalled( null );
    }
  }

  public void openApp( ProgressDialog dialog )
  {
    if ( isAppInstalled() )
    {
      mActivity.startActivity( mActivity.getPackageManager().getLaunchIntentForPackage( mPackageName ) );
      callListener( true );
    }
    else
    {
      handleAppNotInstalled( dialog );
    }
  }

  public boolean isAppInstalled()
  {
    PackageManager pm = mActivity.getPackageManager();
    boolean packageInstalled = false;

    try
    {
      pm.getPackageInfo( mPackageName, PackageManager.GET_ACTIVITIES );
      packageInstalled = true;
    }
    catch ( PackageManager.NameNotFoundException e )
    {
    }

    return packageInstalled;
  }

  private void handleAppNotInstalled( ProgressDialog dialog )
  {
    if ( isPlayDeeplinkUri( mUri ) )
    {
      openPlayDeeplink( mUri );
      callListener( false );
    }
    else if ( isPlayWebUrl( mUri ) )
    {
      openPlayDeeplink( getPlayDeeplinkUriFromPlayWebUrl( mUri ) );
      callListener( false );
    }
    else if ( !mRedirectionComplete )
    {
      handleRedirectUrl( mUri, dialog );
    }
    else
    {
      throw new IllegalArgumentException( "URL given does not redirect to Google Play Store" );
    }
  }

  /**
   * If not opening a playstore link directly, but instead the url is a redirect url,
   * this method will handle determining the playstore link the redirect leads to and sending the user there.
   *
   * @param url redirect url
   */
  private void handleRedirectUrl( final String url, final ProgressDialog dialog )
  {
    Thread t = new Thread()
    {
      @Override
      public void run()
      {
        // Blocking network work, which is why it runs on this thread rather than the UI thread.
        final String redirectedUrl = getRedirectedUri( url );

        mActivity.runOnUiThread( new Runnable()
        {
          @Override
          public void run()
          {
            // The dialog is dismissed and orientation released whether or not loading was
            // canceled.
            if ( dialog != null )
            {
              dialog.dismiss();
              unlockOrientation();
            }
          }
        } );

        // After a cancel nothing is opened and mRedirectionComplete stays false.
        if ( !mRedirectLoadingCanceled )
        {
          mRedirectionComplete = true;

          if ( redirectedUrl == null )
          {
            // Null means resolution failed, so fall back to a deep link built from the package
            // name.
            mUri = generatePlayDeeplinkUri( mPackageName );
          }
          else
          {
            mUri = redirectedUrl;
          }

          // Rechecks installation; with mRedirectionComplete now true, a URI of unrecognized form
          // throws instead of looping.
          openApp();
        }
      }
    };

    if ( dialog != null )
    {
      // Cancelable so that dismissing the dialog sets the flag, and getRedirectedUri stops at its
      // next loop check.
      dialog.setCancelable( true );
      dialog.setOnCancelListener( new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel( DialogInterface dialogInterface )
        {
          mRedirectLoadingCanceled = true;
        }
      } );

      // Fixes the current orientation while the dialog is shown; unlockOrientation undoes it when
      // the dialog is dismissed.
      lockOrientation();
      dialog.show();
    }

    t.start();
  }

  private void openPlayDeeplink( String uri )
  {
    UiHelper.openStoreLink( mActivity, uri );
  }

  private String generatePlayDeeplinkUri( String packageName )
  {
    return "market://details?id=" + packageName;
  }

  private boolean isPlayWebUrl( String uri )
  {
    // Substring match, so the Play host counts wherever it appears in the string.
    return uri.contains( "http://play.google.com" ) || uri.contains( "https://play.google.com" );
  }

  private boolean isPlayDeeplinkUri( String uri )
  {
    return uri.startsWith( "market://" );
  }

  private String parsePackageNamePlayWebUrl( String url )
  {
    int idStartIndex = url.indexOf( "id=" ) + "id=".length();
    String idSubStr = url.substring( idStartIndex );
    int idEndIndex = idSubStr.indexOf( "&" );

    if ( idEndIndex > 0 )
    {
      idSubStr = idSubStr.substring( 0, idEndIndex );
    }

    return idSubStr;
  }

  private String getPlayDeeplinkUriFromPlayWebUrl( String url )
  {
    return generatePlayDeeplinkUri( parsePackageNamePlayWebUrl( url ) );
  }

  private String getRedirectedUri( String uri )
  {
    String redirectedUri = uri;
    boolean reachedEndpoint = false;

    try
    {
      URL baseUrl = new URL( uri );

      for ( int i = 0; !reachedEndpoint && i < MAX_REDIRECTS && !mRedirectLoadingCanceled; i++ )
      {
        // A new connection for each hop, with automatic following turned off, so each 3xx Location
        // header can be read here.
        HttpURLConnection ucon = (HttpURLConnection) baseUrl.openConnection();
        ucon.setInstanceFollowRedirects( false );

        String locationHeaderValue = ucon.getHeaderField( "Location" );
        int responseCode = ucon.getResponseCode();

        // Codes 200 to 399 pass; any other code throws, and the catch below makes the result null.
        if ( !successfulResponse( responseCode ) )
        {
          throw new Exception( "Unexpected response code: " + responseCode + "; Aborting redirection attempt." );
        }

        // No Location header means this URL is the endpoint, and redirectedUri keeps it (the input
        // URL itself if this is the first hop).
        if ( locationHeaderValue == null )
        {
          reachedEndpoint = true;
        }
        else
        {
          redirectedUri = locationHeaderValue;

          if ( isPlayDeeplinkUri( redirectedUri ) )
          {
            reachedEndpoint = true;
          }
          else
          {
            baseUrl = new URL( redirectedUri );
          }
        }

        ucon.disconnect();
      }
    }
    catch ( Exception e )
    {
      // Any failure, including a malformed starting URL, yields null, which the caller replaces
      // with a package-name deep link.
      e.printStackTrace();
      redirectedUri = null;
    }

    return redirectedUri;
  }

  private boolean successfulResponse( int responseCode )
  {
    return responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_BAD_REQUEST;
  }

  @SuppressWarnings("deprecation")
  private void lockOrientation()
  {
    Display display = mActivity.getWindowManager().getDefaultDisplay();
    int rotation = display.getRotation();
    Point size = new Point();
    display.getSize( size );

    int height = size.y;
    int width = size.x;

    // Picks the fixed orientation from rotation plus the current screen shape. For example,
    // ROTATION_90 with width 1920 and height 1080 gives landscape, while a taller-than-wide screen
    // gives reverse portrait.
    switch ( rotation )
    {
      case Surface.ROTATION_90:
        if ( width > height )
        {
          mActivity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
        }
        else
        {
          mActivity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT );
        }

        break;
      case Surface.ROTATION_180:
        if ( height > width )
        {
          mActivity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT );
        }
        else
        {
          mActivity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE );
        }

        break;
      case Surface.ROTATION_270:
        if ( width > height )
        {
          mActivity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE );
        }
        else
        {
          mActivity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        }

        break;
      default:
        if ( height > width )
        {
          mActivity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        }
        else
        {
          mActivity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
        }

        break;
    }
  }

  private void unlockOrientation()
  {
    // UNSPECIFIED gives the choice of orientation back to the system.
    mActivity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED );
  }

  private void callListener( boolean wasAlreadyInstalled )
  {
    if ( mLinkOpenedListener != null )
    {
      mLinkOpenedListener.onLinkOpened( wasAlreadyInstalled );
    }
  }

  public interface OnLinkOpenedListener
  {
    /**
     * Called when methods in AppLinker finish opening a link.
     *
     * @param wasAlreadyInstalled whether the app was previously installed
     */
    void onLinkOpened( boolean wasAlreadyInstalled );
  }
}
