/*
 * Asks the server whether permission is granted. doInBackground waits for init, sends a GET to the
 * server URL plus params[0] with the solnodorId parameter, and returns the body, or an empty
 * string on any failure. onPostExecute turns that string into callbacks: an empty or malformed
 * body means STATUS_FAILED, a decision of Ineligible calls onIneligible, and anything else is a
 * success whose flag is true only for Permit.
 */
package com.galvilor.privacy;

import android.content.Context;

import java.io.DataInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Determines if a permit is needed.
 * 
 */
class GetPermissionRequest extends BaseRequest {

	private String _response;

	public GetPermissionRequest(Context ctx, IprivacyCallback cb, boolean isOtok){
		super(ctx,cb,isOtok);
	}

	@Override
	protected String doInBackground(String... params) {

		//Wait for library to be initialized.
		if(!waitForInit()){
			return "";
		}

		HttpURLConnection urlConnection = null;
		try { 
			// params[0] comes from the caller of execute; the id is the shared field that
			// waitForInit filled.
			String posturl = SolnodorPrivacyManager.getServerUrl()  + params[0] +  Utility.addParam("solnodorId", solnodorId );
            URL url = new URL(posturl);
            SolnodorPrivacyManager.debugLog("GetPermission " + posturl);
			urlConnection = getConnection(url);
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoInput(true);
			urlConnection.setRequestProperty("Connection", "keep-alive");
			
			// want to do a urlConnection.disconnect(); if the HTTP Response is not 200, so no need to read
			// any more lines if you have got a bogus response code
			if ( urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK ) {
				SolnodorPrivacyManager.debugLog("GetPermission HTTP Response: " + urlConnection.getResponseCode());
				SolnodorPrivacyManager.debugLog("GetPermission HTTP Response Message: " + urlConnection.getResponseMessage());
				if (_cb!=null){
				   int code = urlConnection.getResponseCode();
				   String msg = urlConnection.getResponseMessage();
	        	   _cb.error("GetPermissionRequest", "HTTP Response: " + code + ", HTTP Response Message: " + msg );
				}
				return "";
			}
			DataInputStream inStream = new DataInputStream( urlConnection.getInputStream() );
			try {
				// A read failure leaves an empty response instead of throwing, so the method still
				// returns normally.
				_response = Utility.readStream(inStream);
			}
			catch (Exception e) {
	           if (_cb!=null){
	        	   _cb.error("GetPermissionRequest", e.toString() );
	           }
				SolnodorPrivacyManager.errorLog(e);
	           _response="";
			}
			SolnodorPrivacyManager.debugLog("***GetPermission.doInBackground() response was: " + _response);
			return _response;

		} catch (Exception e) {
			if (_cb!=null){
				_cb.error("GetPermissionRequest", e.toString());
			}
			SolnodorPrivacyManager.errorLog(e);
			_response=""; 
		}
		finally {
			// Runs on every exit path, including the early return for a bad status.
			if (urlConnection != null) { urlConnection.disconnect(); }
		}
		
		return "";
		
	}

	@Override
	protected void onPostExecute(String contents) {
		SolnodorPrivacyManager.debugLog("***GetPermission.onPostExecute().");
		SolnodorPrivacyManager.debugLog("content is: " + contents);
		if ( _cb!=null) {
			boolean permission = false;
			if (contents.equals("")){
				_cb.getPermissionResponse(IprivacyCallback.STATUS_FAILED, permission);
			}else{
				try {
					JSONObject ob = new JSONObject(contents);
					if(ob.has("decision")){
						// Example: {"decision":"Ineligible"} calls only onIneligible;
						// {"decision":"Permit"} gives success with true; {"decision":"Deny"} or {}
						// gives success with false.
						if(ob.get("decision").equals("Ineligible")){
							_cb.onIneligible();
							return;
						}
						if(ob.get("decision").equals("Permit")){
							permission = true;
						}
					
					}
					_cb.getPermissionResponse(IprivacyCallback.STATUS_SUCCESS, permission);
				} catch (JSONException e) {
					// Malformed JSON reports STATUS_FAILED, as an empty response does.
					SolnodorPrivacyManager.errorLog(e);
					_cb.getPermissionResponse(IprivacyCallback.STATUS_FAILED, permission);
				}
				
			}

		}
	}

}
