/*
 * Shared constants: the string keys that components use to pass intent extras, and the integer
 * codes for call states. They let senders and receivers agree on names and values without
 * depending on each other.
 */
package com.solteto.plugincallplusme.util;

public class IntentUtil {

	public static final String INTENT_PACKAGE_ADDED = "INTENT_PACKAGE_ADDED";
	public static final String INTENT_PACKAGE_NAME = "INTENT_PACKAGE_NAME";
	public static final String INTENT_INCOMING_NUMBER = "INTENT_INCOMING_NUMBER";
	public static final String INTENT_URL = "INTENT_URL";
	public static final String INTENT_CALL_STATUS = "INTENT_CALL_STATUS";
	public static final String INTENT_CALL_NOTIFY = "INTENT_CALL_NOTIFY";
	public static final String INTENT_DEVICE_UPDATE = "INTENT_DEVICE_UPDATE";
	
	public static final String INTENT_AUTH_TOKEN = "INTENT_AUTH_TOKEN";
	public static final String INTENT_APP_DATA = "INTENT_APP_DATA";
	
	//CALL STATUS
	public static final int CALL_CONNECTED = 1;
	/**
	 * The codes 1 to 4 are distinct, so a receiver can tell the four states apart with a switch.
	 */
	public static final int CALL_PICKED = 2;
	public static final int CALL_REJECTED = 3;
	public static final int CALL_DISCONNECTED = 4;
}
