/*
 * Keeps purchase receipts in files under an app-private directory until the payment server accepts
 * them. saveReceiptData writes one file per title with every byte bit-inverted, and
 * getReceiptDataHash and getReceiptData read the files back by inverting again and splitting at
 * the first tab. sendReceiptData posts each file through sendData. Each HTTP callback may delete
 * its file depending on the status, then decrements a shared counter, and the callback that brings
 * it to zero reports the error flag and file count to the listener. makeData is a static helper
 * that builds a purchase JSON body, and its signatureItems key is the one sendReceiptData reads
 * back.
 */
package com.solrodex.sgp.billing;

import android.annotation.SuppressLint;
import android.content.Context;

import com.solrodex.sgp.ResourceConfig;
import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.log.SgpLogger;
import com.solrodex.sgp.net.HttpPostTask;
import com.solrodex.sgp.net.PostFinishedListener;
import com.solrodex.sgp.util.SgpNetworkUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SgpPfSender {
	static final String TAG = SgpPfSender.class.getSimpleName();

    /**
     * The application context is kept so the instance does not hold the caller's activity.
     */
    private Context mContext = null;
    private SgpApplication mApplication = null;
   
    /**
     * Outstanding uploads: set to the file count before any post starts and decremented per
     * response; while it is positive, sendReceiptData ignores new calls.
     */
    private int mSendCount = 0;
    /**
     * Number of files found when sending began; the listener receives this value, not the number
     * of files accepted.
     */
    private int mFileCount = 0;
    private OnPfSenderListener mListner = null;
    /**
     * Set by any 400 response; reset at the start of each send and after a new receipt is written.
     */
    private boolean mError = false;
    
    public interface OnPfSenderListener {
        public void onFinished(boolean error, int count);
    }
    
    public SgpPfSender(Context context){
    	mContext = context.getApplicationContext();
    	mApplication = SgpApplication.getInstance(context);
    }
    
    /**
     * synchronized because every HTTP callback calls it. The listener fires only on the step to
     * zero, and a call made at zero is clamped back to 0 without firing again.
     */
    private synchronized void decrementSendCount(){
        mSendCount = mSendCount - 1;
        if (mSendCount == 0) {
            if (mListner != null) {
                mListner.onFinished(mError, mFileCount);
            }
        } else if (mSendCount < 0) {
        	mSendCount = 0;
        }
    }

    /**
     * Returns the absolute path of the gb directory with a trailing slash, so file names can be
     * appended directly, and creates the directory if it is missing; returns null if building the
     * path throws.
     */
    private String getGlDir() {
        File dgb = null;
        String filename = null;
        final String DIR = "gb";
        try {
            filename = mContext.getFilesDir().getAbsolutePath() + "/" + DIR + "/";
            dgb = new File(filename);
            if (dgb.exists() == false) {
                dgb.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return filename;
    }

    /**
     * Builds the body by string concatenation: appId, authCode, invitationCode and signature are
     * placed between quotes as given, and signatureItems is appended raw, so it must already be
     * JSON text.
     */
    public static String makeData( Context context, String price, String signatureItems, String signature){
		SgpLogger.debug(TAG, "makeData priceData = " + price);
		String ret = null;
        try {

	        StringBuffer sb = new StringBuffer();
	        String appId = ResourceConfig.getInstance(context).getAppId();
	        String authCode = SgpApplication.getInstance(context).getAuthCode();
	        String invitationCode = SgpApplication.getInstance(context).getInvitationCode();
			String[] print_txt = null;
			// makePrice returns null only for null input, so the fallback below covers a null
			// price with an empty unit and a price of 0.
			if(price != null) {
				print_txt = SgpReceiptMaker.makePrice(price);
			}
			if(print_txt == null) {
				print_txt = new String[]{"","0"};
			}
			SgpLogger.debug(TAG, "makeData priceData = " + price + " currency_unit = " + print_txt[0] + " currency_price = " + print_txt[1]);
			
	        sb.append("{\"appId\":\"").append(appId).append("\"");
	        sb.append(",\"authCode\":\"").append(authCode).append("\"");
	        sb.append(",\"marketType\":").append("2");
	        sb.append(",\"invitationCode\":\"").append(invitationCode).append("\"");
	        // Example: the price "¥1,200" gives the unit "¥", which is URL-encoded, and a
	        // currencyPrice of 1200 written as a bare number; quantity is always 1.
	        sb.append(",\"purchaseItems\":").append("{" + "\"currencyPrice\":").append(print_txt[1]).append(",\"currencyUnit\":\"").append(URLEncoder.encode(print_txt[0], "UTF-8")).append("\"").append(",\"quantity\":1}");
	        sb.append(",\"signatureItems\":").append(signatureItems);
	        sb.append(",\"signature\":\"").append(signature).append("\"");
	        sb.append("}");

        	ret = sb.toString();
   	    } catch (Exception e) {
   	        // Any failure returns null rather than a partial body.
   	        e.printStackTrace();
   	        ret = null;
   	    }
    	return ret;
    }

	/**
	 * Posts data to the payment URL plus "put". outgb is the receipt file the response may delete;
	 * sku and price go only to ad tracking.
	 */
	@SuppressLint("DefaultLocale")
    private void sendData(final String outgb, String data, final String sku, final int price) {
		SgpLogger.warn(TAG, "sendData");
        String url = ResourceConfig.getInstance(mContext).getPaymentUrl() + "put";
		SgpLogger.warn(TAG, "sendData url = " + url);
        new HttpPostTask(SgpUtility.getUserAgentWithBuild(mContext), new PostFinishedListener() {
            @Override
            public void onPostFinished(JSONObject jo) {
                boolean delflag = false;
                try {
                	// A null response leaves status at 0, which falls to the default branch, so
                	// the file is kept.
                	int status = 0;
                	if(jo != null){
                		status = (Integer) jo.get("status");
                	}
                    switch (status) {
                    // 201 means accepted: the file is deleted, and the purchase is reported to ad
                    // tracking when a tracker exists.
                    case 201:
                    {
                        delflag = true;
                    	if(mApplication.getAdTrackingManager() != null) {
	                        SgpLogger.debug(TAG, "広告SDK: sku " + sku + " price = " + price);
                            mApplication.getAdTrackingManager().finishedPurchase(mApplication.getCommonContext(), mApplication.getAuthCode(), sku, price);
                    	}
                        break;
                    }
                    // 400 marks the batch as failed and reports a purchase error; the file is
                    // deleted only while a listener is set.
                    case 400:
                        mError = true;
                        if(mListner != null){
                        	delflag = true;
                        }
                        if(mApplication.getAdTrackingManager() != null) {
                            mApplication.getAdTrackingManager().purchaseError(mApplication.getCommonContext(), mApplication.getAuthCode(), sku, price);
                        }
                        break;
                    // These statuses delete the file without any ad-tracking call.
                    case 430:
                    case 437:
                    case 446:
                        delflag = true;
                        break;
                    // Any other status, including 0, keeps the file for a later send and reports a
                    // purchase error.
                    default:
                    	if(mApplication.getAdTrackingManager() != null) {
                            mApplication.getAdTrackingManager().purchaseError(mApplication.getCommonContext(), mApplication.getAuthCode(), sku, price);
                        }
                        break;
                    }
                    if (delflag && outgb != null) {
                        new File(outgb).delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Sits outside the try, so a response that throws, for example a status that is
                // not an Integer, still counts as an answer.
                decrementSendCount();
            }
        }).execute(new String[] {
            url, data
        });
    }
    
    /**
     * Joins the titles of all stored receipts with newlines, in HashMap order; returns null when
     * none were read.
     */
    public String getReceiptData() {
        StringBuffer buf = null;
        String SEP = "\n";
        try {
            HashMap<String, String> allData = getReceiptDataHash();
            Set<String> ketset = allData.keySet();
            Iterator<String> key = ketset.iterator();
            while (key.hasNext()) {
                String title = key.next();
                if (buf == null) {
                    buf = new StringBuffer();
                } else {
                	buf.append(SEP);
                }
                buf.append(title);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (buf == null) {
            return null;
        }
        return buf.toString();
    }

	/**
	 * Maps each file's title to its body. A missing directory (listFiles gives null) or a file
	 * that fails to parse ends the scan through the catch, and whatever was collected so far is
	 * returned.
	 */
	public HashMap<String, String> getReceiptDataHash() {
        HashMap<String, String> ret = null;
        try {
            ret = new HashMap<String, String>();
            File gb = new File(getGlDir());
            File[] farray = gb.listFiles();
            String title = null;
            String data = null;
            for (int i = 0; i < farray.length; i++) {
                FileInputStream fin = new FileInputStream(farray[i]);
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                // Copies the file one byte at a time.
                byte[] buf = new byte[1];
                while (fin.read(buf) > 0) {
                    bout.write(buf);
                }
                bout.close();
                fin.close();
                byte[] inb = bout.toByteArray();
                if (inb != null) {
                    // XOR with 0xffffffff flips all bits of each byte, which undoes the same step
                    // in saveReceiptData.
                    for (int j = 0; j < inb.length; j++) {
                        inb[j] = (byte) (inb[j] ^ 0xffffffff);
                    }

                    String fdata = new String(
                                new String(inb, "UTF-8").toString()
                            );
                    // The title is the text before the first tab and the body is everything after
                    // it; a file with no tab gives tpos -1 and throws here.
                    int tpos = fdata.indexOf("\t");
                    title = fdata.substring(0, tpos);
                    data = fdata.substring(tpos + 1);
                }
                // When two files share a title, the one read later in listing order wins.
                ret.put(title, data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }
	
    /**
     * Returns 1 if a receipt with this title is already stored, 0 after writing a new one and -1
     * on an exception. mSendCount is 1 while it runs and is reset to 0 in finally, and mError is
     * cleared only on the path that returns 0.
     */
    @SuppressLint("DefaultLocale")
	public int saveReceiptData(String data, String title) {
    	SgpLogger.debug(TAG, "saveReceiptData title = " + title);
    	int ret = -1;
        try {
        	HashMap<String, String> datahash = getReceiptDataHash();
            // The duplicate check is by title, so saving the same title twice writes only one
            // file.
            String rdata = datahash.get(title);
            if (rdata != null) {
            	return 1;
            } else {
                mSendCount = 1;
                String outputdata = title + "\t" + data;
                byte[] outputbinary = null;
                try {
                	outputbinary = outputdata.getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (outputbinary != null) {
                    for (int i = 0; i < outputbinary.length; i++) {
                        outputbinary[i] = (byte) (outputbinary[i] ^ 0xffffffff);
                    }

                    long timesp = Calendar.getInstance().getTimeInMillis();
                    String gubun = getGlDir();
                    // Each file is named after the current time in milliseconds, as in
                    // gb/<millis>.dat.
                    String outgb = String.format(Locale.US, "%s%d.dat", gubun, timesp);
                    FileOutputStream fo = new FileOutputStream(outgb);
                    fo.write(outputbinary);
                    fo.flush();
                    fo.close();
                }
                ret = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            // Runs on every return, including the early ones, so mSendCount is always 0
            // afterwards.
            mSendCount = 0;
        }
        mError = false;
        return ret;
    }

    /**
     * Makes one HTTP post per stored file, and the listener is called from decrementSendCount when
     * the last answer arrives. When a send is still outstanding or there is no network, this call
     * returns early and reports nothing to the listener.
     */
    public void sendReceiptData(OnPfSenderListener listener) {
		SgpLogger.debug(TAG, "sendReceiptData レシートデータ送信");
        try {
        	if (mSendCount > 0) {
        		return;
        	}
            mListner = listener;
            mError = false;
            if (SgpNetworkUtils.isConnected(mContext) == false) {
                return;
            }

            File gb = new File(getGlDir());
            File[] farray = gb.listFiles();
            // Both counters are set before any post starts, so early responses cannot bring
            // mSendCount to zero too soon.
            mSendCount = farray.length;
            mFileCount = farray.length;
            
            // Application-wide map from product id to SkuRecord, used only to give ad tracking a
            // sku and price; it may be null.
            HashMap<String, SkuRecord> allSkuRecord = (HashMap<String, SkuRecord>) mApplication.getValue("SkuRecordHash");
            
            for (int i = 0; i < farray.length; i++) {
                // データ取得
                FileInputStream fin = new FileInputStream(farray[i]);
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                byte[] buf = new byte[1];
                while (fin.read(buf) > 0) {
                    bout.write(buf);
                }
                bout.close();
                fin.close();

                String data = null;
                byte[] inb = bout.toByteArray();
                if (inb != null) {
                    for (int j = 0; j < inb.length; j++) {
                        inb[j] = (byte) (inb[j] ^ 0xffffffff);
                    }
                    String fdata = new String(inb, "UTF-8");
                    // Only the body after the first tab is uploaded; the title is not sent.
                    int tpos = fdata.indexOf("\t");
                    data = fdata.substring(tpos + 1);
                }
                
                String product_id = "";
                try {
                	JSONObject orgjson = null;
                	// product_id stays empty when the body is empty, is not valid JSON, or lacks
                	// signatureItems.productId.
                	if(data.isEmpty() == false) {
                		orgjson = new JSONObject(data);
	                	if(orgjson.has("signatureItems")) {
	                		JSONObject signatureItems = (JSONObject)orgjson.get("signatureItems");
	                		if(signatureItems.has("productId")) {
	                			product_id = signatureItems.optString("productId", "");
	                		}
	                	}
                	}
				} catch (JSONException e) {
                	// The logged body is cut to its first 512 characters.
                	String logData = data;
                	if(data.length() > 512) {
                		logData = data.substring(0, 512);
                	}
					SgpLogger.logException(e, TAG, " JSONException / JSON: " + e.getMessage() + " / " + logData);
				}
            	SkuRecord rec = null;
            	if(allSkuRecord != null) {
            		rec = allSkuRecord.get(product_id);
            	}
            	// An unknown product id falls back to an empty sku and a price of 0 for ad
            	// tracking; the upload itself is unaffected.
            	if(rec == null) {
            		rec = new SkuRecord();
            		rec.sku = "";
            		rec.price = 0;
            	}
                SgpLogger.debug(TAG, "データ送信");
                // The absolute path is passed so that a 201, 400, 430, 437 or 446 answer can
                // delete this exact file.
                sendData(farray[i].getAbsolutePath(), data, rec.sku, rec.price);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
}
