/*
 * Turns a store purchase and its localized price text into a JSON upload body. makePrice uses
 * regular expressions to split a price string such as "$0.99" into a currency unit and a plain
 * decimal amount. makeData embeds that amount together with the purchase's original JSON,
 * signature and sku.
 */
package com.solrodex.sgp.billing;

import com.solrodex.sgp.log.SgpLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SgpReceiptMaker {
	static final String TAG = SgpReceiptMaker.class.getSimpleName();
	
	/**
	 * Returns the form-URL-encoded text, or null if the UTF-8 encoding is unsupported.
	 */
	private static String enCodeingUTF8(String data){
		String result = null;
		try {
            result = URLEncoder.encode(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
		return result;
	}
	
	/**
	 * A null price is treated as "0". currency_unit receives the URL-encoded priceData text as
	 * passed, and currency_price takes the parsed amount; signature_items is appended raw, so
	 * mOriginalJson must be JSON text.
	 */
	public static String makeData(Purchase purchase, String priceData){
		SgpLogger.debug(TAG, "makeData purchase.sku = " + purchase.getSku() + " price = " + priceData);
		if(priceData == null) {
			priceData = "0";
		}
		
		String ret = null;
        try {
	        StringBuffer sb = new StringBuffer();
	        String[] print_txt = SgpReceiptMaker.makePrice(priceData);
			SgpLogger.debug(TAG, "makeData price = " + priceData + " currency_unit = " + print_txt[0] + " currency_price = " + print_txt[1]);
			
        	sb.append("{\"currency_price\":\"").append(print_txt[1]).append("\"");
        	sb.append(",\"currency_unit\":\"").append(enCodeingUTF8(priceData)).append("\"");
        	sb.append(",\"quantity\":\"1");
          	sb.append("\"");
        	sb.append(",\"signature_items\":").append(purchase.mOriginalJson);
        	sb.append(",\"signature\":\"").append(purchase.mSignature).append("\"");
        	sb.append(",\"product_id\":\"").append(purchase.mSku).append("\"");
   	    	sb.append("}");
        	ret = sb.toString();
   	    } catch (Exception e) {
   			SgpLogger.error(TAG, "makeData Exception");
   	        e.printStackTrace();
   	        ret = null;
   	    }
    	return ret;
    }
	
	/**
	 * Returns {unit, amount}, or null for null input. Example: "¥1,200" does not start with a
	 * digit, so the trailing number "1,200" is cut off to leave the unit "¥", and dropping the
	 * thousands comma gives {"¥", "1200"}.
	 */
	public static String[] makePrice(String price_string){
		if(price_string == null) {
			return null;
		}
		String ret1 = price_string.replaceAll("^ +| +$", "");
		String ret2 = null;
		// Text that starts with a digit has its unit after the number, otherwise before it; in
		// these patterns '.' matches any single separator character.
		if(ret1.matches("^\\d.*"))
		{
			ret2 = ret1.replaceFirst("^\\d+(?:.\\d+)*", "");
		} else {
			ret2 = ret1.replaceFirst("\\d+(?:.\\d+)*$", "");
		}
		// Removing the unit from the trimmed text leaves the number part, for example "0.99" from
		// "$0.99".
		String ret3 = ret1.replace(ret2, "");

		String currency_unit = ret2.replaceAll("^ +| +$", "");
		String currency_price = ret3.replaceAll("^\\D+|\\D+$", "");
		// A comma followed by three digits is treated as a thousands separator and removed, so
		// "1,200" becomes "1200".
		currency_price = currency_price.replaceAll(",(\\d{3})", "$1");
		// Remaining non-digits become '_', the first one turns into the decimal point and the rest
		// are removed, so "0,99" becomes "0.99".
		currency_price = currency_price.replaceAll("\\D", "_");
		currency_price = currency_price.replaceFirst("_", ".");
		currency_price = currency_price.replaceAll("_", "");
		// Example: "Free" has no digits, so the amount part is empty and fails this check, giving
		// {"Free", "0"}.
		if(currency_price.matches("^\\d+(\\.\\d+)?$") && currency_unit != null) {
			price_string = currency_unit;
		}else{
			// unparsable price: keep the original text as unit
			currency_price = "0";
		}
		SgpLogger.debug(TAG, "makePrice currency_unit = " + price_string + " currency_price = " + currency_price);
		return new String[]{price_string, currency_price};
	}

}
