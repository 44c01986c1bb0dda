/*
 * Holds the intent extra keys and a drawable setting key for push handling.
 */
package com.solrodex.sgp.fcm;

public class SgpFCMConf {
	
	public static final String EXTRA_MESSAGE = "message";
	
	public static final String EXTRA_VIEW_TYPE = "view_type";
	
	public static final String DRAWABLE_PUSH_TAP_ICON = "DRAWABLE_PUSH_TAP_ICON";

}
