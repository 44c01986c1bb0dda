/*
 * Subclasses the shared GCM service, passing its sender ID to the base constructor.
 */
package com.solrodex.game.android.biref;

public class GCMIntentService extends com.solrodex.sgp.gcm.GCMIntentService{

	public GCMIntentService() {
        // GCMの送信者ID指定
	    super("YOUR_GCM_SENDER_ID");
	}

}
