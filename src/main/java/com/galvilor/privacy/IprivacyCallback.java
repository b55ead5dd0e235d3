package com.galvilor.privacy;

/**
 * Interface to return a response to the caller of the async task
 * 
 */

public interface IprivacyCallback {
     /**
      * These are the status argument of the response callbacks. getPermissionResponse always pairs
      * STATUS_FAILED with permit false.
      */
     static final  int STATUS_SUCCESS=0;
     static final  int STATUS_FAILED=1;

	/**
     *
 	 * This signals that carrier optin is not supported.
     */
    void onNotSupported();
    
	/**
     *
 	 * This signals that carrier optin had been identified as ineligible.
     */
    void onIneligible();
	
	/**
	 * 
	 * This is called with the result of setting a permission.
	 */
	void setPermissionResponse(int status, boolean value);
	
	/**
	 * 
	 * This is called from getPermissionRequest with the status and the permit decision.
	 */
	void getPermissionResponse(int status, boolean permit);
	
	/**
	 * 
	 * This is called from getToSRequest with the status and the terms of service.
	 */
	void getTosResponse(int status, String tos);
	
	/**
	 * 
	 * This is called just before exiting an AsyncTask if something goes wrong
	 */
	void error(String task, String error);

}
