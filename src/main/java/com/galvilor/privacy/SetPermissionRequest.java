/*
 * Sends one permission change to the server as a JSON POST off the main thread and reports the
 * outcome to the callback. setPermission passes the URL path as params[0] and the JSON body as
 * params[1]. doInBackground adds solnodorId to the body, posts it to the server URL plus that
 * path, and turns the response into a status string. onPostExecute maps that string to
 * STATUS_SUCCESS or STATUS_FAILED and echoes the value given to the constructor.
 */
package com.galvilor.privacy;

import android.content.Context;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

class SetPermissionRequest extends BaseRequest {
    private String _json;
    private boolean _lastNewValue;

    public SetPermissionRequest(Context ctx, boolean newMaValue, IprivacyCallback cb, boolean  verifyCarrier) {
        super(ctx, cb, verifyCarrier);
        // Kept only to echo back in the callback; the body built by setPermission carries the
        // value on its own as newValue.
        _lastNewValue = newMaValue;
    }

    @Override
    protected String doInBackground(String... params) {
        // The empty result reaches onPostExecute as a failure, since only "Successful" counts as
        // success.
        if (!waitForInit()) {
            return "";
        }

        String result = "";

        HttpURLConnection connection = null;

        _json = params[1];

        // add extra application data
        try {
            JSONObject application_extended = new JSONObject(_json);

            // solnodorId is added to the body here, on the background thread; if parsing fails,
            // the original JSON is sent unchanged.
            application_extended.put("solnodorId", solnodorId);

            // replace original JSON
            _json = application_extended.toString();
        } catch (JSONException e) {
            SolnodorPrivacyManager.errorLog(e);
        }

        try {
            String urlStr = SolnodorPrivacyManager.getServerUrl() + params[0];
            URL url = new URL(urlStr);

            SolnodorPrivacyManager.debugLog("SetPermission " + urlStr);

            connection = getConnection(url);
            connection.setRequestMethod("POST");

            connection.setDoInput(true);
            connection.setDoOutput(true);

            connection.setRequestProperty("Connection",
                    "keep-alive");

            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");

            DataOutputStream dos = new DataOutputStream(connection.getOutputStream());

            // Sent as UTF-8, as the header says.
            dos.write(_json.getBytes("UTF-8"));

            dos.flush();
            dos.close();

            SolnodorPrivacyManager.debugLog("SetPermission HTTP Response:  HTTP Response:  " + connection.getResponseCode());
            SolnodorPrivacyManager.debugLog("SetPermission HTTP Response Message:  " + connection.getResponseMessage());

            // Only HTTP 201 Created counts as success; a 200 or any other code gives "Failed".
            result = "Failed";
            if ( connection.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
                result = "Successful";
            }
        } catch (Exception e) {
            SolnodorPrivacyManager.errorLog(e);
            // On an exception the caller gets an error callback from this background thread and
            // then a failed setPermissionResponse, because result is still empty or "Failed".
            if (_cb != null) {
                _cb.error("SetPermissionRequest", e.toString());
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }

        }
        return result;
    }

    @Override
    protected void onPostExecute(String content) {
        SolnodorPrivacyManager.debugLog("***ProcessRequest.onPostExecute().");
        SolnodorPrivacyManager.debugLog("content is: " + content);

        if (_cb != null) {
            // content is never null, since every path in doInBackground returns a string.
            if (content.equals("Successful")) {
                _cb.setPermissionResponse(IprivacyCallback.STATUS_SUCCESS, _lastNewValue);
            } else {
                _cb.setPermissionResponse(IprivacyCallback.STATUS_FAILED, _lastNewValue);
            }
        }
    }
}
