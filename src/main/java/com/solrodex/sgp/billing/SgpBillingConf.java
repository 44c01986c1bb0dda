/*
 * Collects in one place the string key names for the billing caution text and title, title color,
 * character message and its color, and face drawable; it has no behavior.
 */
package com.solrodex.sgp.billing;

public class SgpBillingConf {
	public static final String CAUTION_MSG = "BILLING_CAUTION_MSG";
	public static final String CAUTION_TITLE = "BILLING_CAUTION_TITLE";
	public static final String CHARA_MESSAGE = "CAPTION_BILLING_CHAR_MESSAGE";
	public static final String CHARA_MESSAGE_COLOR = "TEXT_COLOR_BILLING_CHAR_MESSAGE";
	public static final String DRAWABLE_FACE = "DRAWABLE_BILLING_FACE";
	public static final String TITLE_COLOR = "BILLING_TITLE_COLOR";

}
