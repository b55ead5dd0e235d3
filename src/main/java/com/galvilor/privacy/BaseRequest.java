/*
 * Shared base for the library's background HTTP requests. At construction it checks opt-in
 * support. On the worker thread it blocks until the manager reports initialization and an id is
 * known, then builds connections with fixed timeouts. Subclasses call waitForInit first in
 * doInBackground, then getConnection, then report through the callback.
 */
package com.galvilor.privacy;

import android.content.Context;
import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * The base request that checks for solnodor io initialization and id.
 * 
 */
abstract class BaseRequest extends AsyncTask<String, Void, String> {

	protected Context context;
	protected IprivacyCallback _cb;
	protected static String solnodorId=null;

	public BaseRequest(Context ctx, IprivacyCallback cb, boolean isOTOK){
		_cb = cb;
		context=ctx;
		// When isOTOK is true and opt-in is unsupported, the caller gets onNotSupported at once
		// and the task is cancelled, so AsyncTask calls onCancelled instead of onPostExecute.
		if(isOTOK && !SolnodorPrivacyManager.isOptinSupported(context)){
			if(_cb != null){
				_cb.onNotSupported();
			}
			cancel(true);
		}
	}
	
    
    public HttpURLConnection getConnection(URL url) throws Exception{
    	HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
    	if(url.getProtocol().equalsIgnoreCase("HTTPS")){
	    	HttpsURLConnection sslConnection = (HttpsURLConnection) urlConnection;
	        // HTTPS uses the manager's SSL context with strict hostname checking; plain HTTP skips
	        // this block.
	        sslConnection.setSSLSocketFactory(SolnodorPrivacyManager.getSSLContext().getSocketFactory());
	        sslConnection.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
    	}
        // Connect and read each give up after 30 seconds.
        urlConnection.setConnectTimeout(30000);
        urlConnection.setReadTimeout(30000);

		return urlConnection;
    }
    
    protected boolean waitForInit(){
        // Sleeps 200 ms per pass until both hold; an id error stores the empty string, which also
        // ends the wait.
        while(!SolnodorPrivacyManager.isInitialized() || solnodorId==null){
        	try {
        		if(solnodorId==null){
	        		AdvertisingId.getAdvertisingId(context, new AdvertisingId.AdvertisingIdListener() {
	
						@Override
						public void onAdIdReady(String adid, boolean limitAdTracking) {
							// The id is the ad id plus a limit flag, for example "abc-1" when
							// limitAdTracking is true and "abc-0" when it is false.
							solnodorId=adid + "-" + (limitAdTracking?"1":"0");
							SolnodorPrivacyManager.debugLog("Solnodor id:" + solnodorId);
						}
	
						@Override
						public void onAdIdError(String error) {
							solnodorId="";
							SolnodorPrivacyManager.debugLog("Unable to determine solnodor id:" + error);						}
	        			
	        		});
        		}
        		SolnodorPrivacyManager.debugLog("not initialized. Waiting.");
                Thread.sleep(200);
			} catch (InterruptedException e) {
				SolnodorPrivacyManager.errorLog(e);
				// An interrupt returns false, and callers then return an empty response.
				return false;
			}
        }
        SolnodorPrivacyManager.debugLog("Done waiting for initialization");
        return true;
    	
    }
	 
}
