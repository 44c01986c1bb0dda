/*
 * Resends purchase receipts that are still stored on disk because the payment server has not yet
 * accepted them. start sets up a billing helper, skipping that step when one is already set, and
 * then loads the product list. Only when both steps answer 200 does it create a sender, show a
 * dialog naming the pending receipts and post the upload. Every path ends in returnListener, which
 * tears down the helper and reports -1 on failure, 0 when nothing is pending, or the sender's file
 * count.
 */
package com.solrodex.sgp.billing;

import android.app.AlertDialog;
import android.os.Handler;

import com.solrodex.sgp.SgpStrings;
import com.solrodex.sgp.activity.SgpActivity;
import com.solrodex.sgp.dialog.DialogHelper;
import com.solrodex.sgp.log.SgpLogger;

public class SgpBillingRecovery {
	static final String TAG = SgpBillingRecovery.class.getSimpleName();
	
	/**
	 * Owning activity, used for strings, for building the sender and as the dialog's parent.
	 */
	SgpActivity mActivity = null;
	/**
	 * Created in start and destroyed and cleared by returnListener, so each finished run makes the
	 * next start run init again.
	 */
	SgpBillingUtility mBilling = null;
	private SgpPfSender mPfSender = null;
	/**
	 * Lists the pending receipt titles while the upload runs; it is dismissed and cleared when the
	 * upload answers.
	 */
	private AlertDialog mPfSenderDialog = null;
	/**
	 * Cleared after its single onFinished call, so any later returnListener call notifies nobody.
	 */
	private BillingRecoveryListener mBillingRecoveryListener = null;
	
	/**
	 * count is -1 on any failure, 0 when no receipt is stored, and otherwise the number of stored
	 * receipt files the sender tried to upload.
	 */
	public interface BillingRecoveryListener {
		public void onFinished(int count);
	}
	
	public SgpBillingRecovery(SgpActivity activity) {
		mActivity = activity;
	}
	
	private void getProductList() {
		// Reached after init answered 200 or when a helper was already set; a null helper counts
		// as a failure.
		if (mBilling == null) {
			returnListener(-1);
			return;
		}
		
		mBilling.getProductListV3(new SgpBillingUtility.GetProductListListener() {
			
			@Override
			public void onFinished(int res, String msg) {
				SgpLogger.debug(TAG, "getProductList onFinished status = " + res + " msg = " + msg);
				// Any status other than 200 ends the recovery with -1.
				if(res != 200){
					returnListener(-1);
					return;
				}
				
				mPfSender = new SgpPfSender(mActivity);
				if (mPfSender == null) {
					returnListener(-1);
					return;
				}
	    		// Holds the newline-joined titles of the stored receipts, or null when none could
	    		// be read; null ends the run with 0.
	    		String receiptData = mPfSender.getReceiptData();
	    		if (receiptData != null) {
	    			String title = mActivity.getString(SgpStrings.RECEIPT_SEND_TITLE);
	    			// The Handler binds to the calling thread's looper, so the posted upload
	    			// cannot start until this callback, including the dialog call below, has
	    			// returned; the upload callback then has a dialog to dismiss.
	    			Handler sendHandler = new Handler();
	    			sendHandler.postDelayed(new BillingSendHandler(), 10);
	        		try {
	    				// A failure to show the dialog is ignored; the upload still runs, and the
	    				// dismiss step skips a null dialog.
	    				mPfSenderDialog = DialogHelper.showLayoutDialog(
	    					mActivity, receiptData, title);
	    			} catch (Exception e) {}
	    		} else {
	    			returnListener(0);
	    		}
	        }
		});
	}
	
	/**
	 * Runs on the handler's thread once getProductList has found stored receipts.
	 */
	class BillingSendHandler implements Runnable {
	    @Override
	    public void run() {
	    	if (mPfSender == null) {
	    		returnListener(-1);
	        	return;  		
	    	}
	    	
	        mPfSender.sendReceiptData(new SgpPfSender.OnPfSenderListener() {
	            @Override
	            public void onFinished(boolean error, int count) {
	            	SgpLogger.debug(TAG, "sendReceiptData onFinished coutn = " + count);
	                // Dismissed before reporting, whatever the outcome; errors from dismiss are
	                // swallowed and the field is cleared so it is not reused.
	                if (mPfSenderDialog != null) {
	                    try {
	                        mPfSenderDialog.dismiss();
	                    } catch (Exception e) {
	                    }                
	                }
                    mPfSenderDialog = null;	  

                    // error is true when any file got status 400; the count is then dropped and -1
                    // is reported.
                    if (error) {
                    	returnListener(-1);
                    	return;  
                    }
                    
                    returnListener(count);
                    return;  	
	            }
	        });            
	    }
	}	
	
	/**
	 * Single exit for every path: it releases the billing helper first, then notifies the listener
	 * and forgets it.
	 */
	private void returnListener(int count) {
		if (mBilling != null) {
			mBilling.destroy();	
		}
		mBilling = null;
		if (mBillingRecoveryListener != null) {
			mBillingRecoveryListener.onFinished(count);
		}
		mBillingRecoveryListener = null;
		return;  	
	}
	
	/**
	 * The listener is stored first so that failures inside init or the product query can reach it.
	 */
	public void start(BillingRecoveryListener listener) {
		mBillingRecoveryListener = listener;
		if (mBilling == null) {
			mBilling = new SgpBillingUtility(mActivity);
			if (mBilling == null) {
				returnListener(-1);
				return;  			
			}    		
    		// Product loading waits for init to answer 200; any other status ends the run with -1.
    		mBilling.init(new SgpBillingUtility.InitListener() {
    			@Override
				public void onFinished(int res, String msg) {
					if(res != 200){
						returnListener(-1);						
			    		return;  		
					}
					getProductList();
				}
			});		
		} else {
			// A helper still set by a run in progress is reused without running init again.
			getProductList();
		}
	}
}
