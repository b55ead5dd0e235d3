/*
 * Fetches the terms-of-service text. doInBackground waits for init, GETs the server URL plus
 * params[0] with the solnodorId parameter, and returns the body, or an empty string on failure.
 * onPostExecute parses the body as JSON and passes its tos string to getTosResponse. The
 * constructor always requests the opt-in check, so the task is cancelled early when opt-in is
 * unsupported.
 */
package com.galvilor.privacy;

import android.content.Context;

import java.io.DataInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a get request to fetch the terms of service.
 * 
 */
class GetTosRequest extends BaseRequest {

	private String _response;

	public GetTosRequest(Context ctx, IprivacyCallback cb){
		super(ctx, cb, true);
	}

	@Override
	protected String doInBackground(String... params) {

		//Wait for library to be initialized.
		if(!waitForInit()){
			return "";
		}

		HttpURLConnection urlConnection = null;
		try { 
			// params[0] is supplied to execute and appended directly after the server URL.
			String geturl = SolnodorPrivacyManager.getServerUrl()  + params[0] +  Utility.addParam("solnodorId", solnodorId );
            URL url = new URL(geturl);
            SolnodorPrivacyManager.debugLog("GetTos " + geturl);
			urlConnection = getConnection(url);
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoInput(true);
			urlConnection.setRequestProperty("Connection", "keep-alive");

			// want to do a urlConnection.disconnect(); if the HTTP Response is not 200, so no need to read
			// any more lines if you have got a bogus response code
			if ( urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK ) {
				SolnodorPrivacyManager.debugLog("GetTos HTTP Response:  " + urlConnection.getResponseCode());
				SolnodorPrivacyManager.debugLog("GetTos HTTP Response Message:  " + urlConnection.getResponseMessage());
				if (_cb!=null){
				   int code = urlConnection.getResponseCode();
				   String msg = urlConnection.getResponseMessage();
				   _cb.error("GetTosRequest", "HTTP Response: " + code + ", HTTP Response Message: " + msg );
				}
				return "";
			}

			DataInputStream inStream = new DataInputStream( urlConnection.getInputStream() );
			try {
				_response = Utility.readStream(inStream);
			}
			catch (Exception e) {
				SolnodorPrivacyManager.errorLog(e);
	           if (_cb!=null){
	        	   _cb.error("GetTosRequest", e.toString());
	           }
	           _response="";
			}
			SolnodorPrivacyManager.debugLog("***GetTos.doInBackground() response was: " + _response);
			return _response;

		} catch (Exception e) {
			SolnodorPrivacyManager.errorLog(e);
			if (_cb!=null){
				_cb.error("GetTosRequest", e.toString());
			}
		}
		finally {
			if (urlConnection != null) { urlConnection.disconnect(); }
		}
		return "";

	}

	@Override
	protected void onPostExecute(String contents) {
		SolnodorPrivacyManager.debugLog("***GetTos.onPostExecute().");
		SolnodorPrivacyManager.debugLog("content is: " + contents);
		// An empty body produces no callback here, so failures before this point are seen only
		// through error.
		if ( (_cb!=null) && (contents != null && contents.length() > 0)){
			try{
				JSONObject ob = new JSONObject(contents);
				if(ob.has("tos")){
					_cb.getTosResponse(IprivacyCallback.STATUS_SUCCESS, ob.getString("tos"));
				}else{
					_cb.getTosResponse(IprivacyCallback.STATUS_FAILED, "");
				}
				
			}catch(JSONException e){
				SolnodorPrivacyManager.errorLog(e);
				_cb.error("GetTosRequest", e.toString());
				_response = "";
			}
		}
			
	}

}
