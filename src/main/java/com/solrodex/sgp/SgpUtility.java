/*
 * Wraps a native library that reads, writes and deletes storage files and builds the user agent.
 * It keeps a line-based record in the default file, reached with a null file name and useSVNO
 * false. Every file call first passes checkStorageAccess, then hands the ResourceConfig svno to
 * the native method. The record's first line holds the terminal id, and a line starting with the
 * package name and "=" holds tab-separated auth info. getTermId, setTermId, readAuthInfo and
 * saveAuthInfo each read the whole text, edit one line and write it all back through writeFile.
 * saveAuthInfo needs a non-empty record, so setTermId must run before it.
 */
package com.solrodex.sgp;

import android.Manifest;
import android.content.Context;
import android.os.Environment;

import com.solrodex.sgp.log.SgpLogger;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SgpUtility {

	private static final String TAG = SgpUtility.class.getSimpleName();

	static {
		// Runs once at class initialization, so the native methods are bound before any call; if
		// the library cannot be loaded, class initialization fails.
		System.loadLibrary("SgpUtility");
	}

	/* 英数文字判定関数 */
	private static boolean isAlphanumeric(String str) {
		// The star quantifier lets an empty string match and return true; any space, symbol or
		// non-ASCII letter gives false.
		Pattern pt = Pattern.compile("^[0-9a-zA-Z]*$");
		Matcher mt = pt.matcher(str);

		return(mt.matches());
	}

	// ネイティブライブラリ
	public static native String nativeGetUserAgent(Context context);

	/**
	 * ネイティブチェックの結果を返します
	 *
	 * @param context コンテキスト
	 * @return ネイティブチェックの結果が0以外の場合true
	 */
	public static boolean isNt(Context context) {
		// Any nonzero native result counts as true, for example -1 or 2; only 0 gives false.
		return nativeCheckNT(context) != 0;
	}

	private static native int nativeCheckNT(Context context);

	/**
	 * 外部ストレージのアクセスにチェックします
	 * @param context プライベートFilesDir取得に使用
	 */
	public static void checkStorage(Context context) throws Exception {
	  // Checks external storage mode first, then private files mode; a failure in the first check
	  // propagates and skips the second.
	  checkStorageAccess(context, true);
	  checkStorageAccess(context, false);
	}

	/**
	 * ストレージのアクセスにチェックします
	 * @param context プライベートFilesDir取得に使用
	 */
	protected static void checkStorageAccess(Context context, boolean isSDCard) throws Exception {
	    try{
    		// The mount state is read in both modes, so even the private files check fails when
    		// external storage is not mounted.
    		String state = Environment.getExternalStorageState();
    		if (Environment.MEDIA_MOUNTED.equals(state)==true) {
    			// With a null context the mounted state alone passes the check.
    			if (context != null) {
    				File file = isSDCard ? Environment.getExternalStorageDirectory() : context.getFilesDir();
    				if (file == null) throw new IOException("check " + Manifest.permission.WRITE_EXTERNAL_STORAGE + " of uses-permission");
    			}
    		} else {
    			// Read-only and every other unmounted state end in the same IOException.
    			if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)==true){
    				throw new IOException("can not use ExternalStorage");
    			}

    			throw new IOException("can not use ExternalStorage");
    		}
	    }catch(Exception e){
	      throw e;
	    }finally{
	    }
	}
	/**
	 * 外部ストレージのファイル削除
	 */
	public static synchronized int deleteFile(Context context, String fileName, boolean useSVNO) throws Exception {

		// Storage is checked in the mode chosen by useSVNO, and the native result code is returned
		// as the native call gives it.
		checkStorageAccess(context, useSVNO);
		ResourceConfig resConf = ResourceConfig.getInstance(context);
		return nativeDeleteFile(context, fileName, useSVNO, resConf.getSvno());
	}
	private static native int nativeDeleteFile(Context context, String fileName, boolean useSVNO, int svno);

	/**
	 * アプリIDとユーザーIDの取得
	 * SVNOは省略されます
	 */
	static String[] readAuthInfo(Context context) throws Exception {
	    try{
          	String pkgName = context.getPackageName();
    		final String PKG_TOKEN = pkgName + "=";

    		// Each newline-separated line is one entry, and split drops trailing empty lines.
    		String strApp = readFile(context, null, false);

    		String authCodeTab = null;
    		boolean fixed = false;

    		String[] dataInFile = null;

    		if (strApp != null && strApp.length() > 0) {
    			dataInFile = strApp.split("\n");

    			if (dataInFile != null && dataInFile.length > 0) {

    				String line;
    				for (int i = 0; i < dataInFile.length; i++) {
    				    line = dataInFile[i];
    					// Only a line that starts with the token matches; for package com.x, the
    					// line com.x=c\tg\tf gives c\tg\tf. A blank remainder becomes null but
    					// still counts as found.
    					if (line.indexOf(PKG_TOKEN) == 0) {
	    					authCodeTab = line.substring(PKG_TOKEN.length());
	    					if (authCodeTab.trim().length() == 0) {
	    					    authCodeTab = null;
	    					}
	    					fixed = true;
	    					break;
    					}
    				}
    			}
    		}

    		String authCode = null;
    		boolean revised = false;

    		if (dataInFile != null && dataInFile.length > 0) {
    		    // An empty first line passes as alphanumeric, so only a line with other characters
    		    // is cleared and marks the record for rewriting.
    		    if (isAlphanumeric(dataInFile[0]) == false) {
    		        revised = true;
    		    } else {
    		        authCode = dataInFile[0];
    		    }
    		}
    		if (authCode == null) {
    			authCode = "";
    		}

    		if (authCodeTab == null) {
    			authCodeTab = "";
    		}

    		// With no stored text, the record becomes a single empty first line.
    		if (dataInFile == null || dataInFile.length == 0) {
    		    dataInFile = new String[]{authCode};
    		} else {
    		    dataInFile[0] = authCode;
    		}

    		int iTab = authCodeTab.indexOf('\t');

    		// Without a tab the whole value becomes the first of three entries; with tabs, split
    		// drops trailing empty fields, so c\t\t yields just {c} and callers can get fewer than
    		// three entries.
    		String[] strTab = iTab < 0 ? new String[]{authCodeTab, null, null} : authCodeTab.split("\t");

    		// The rewrite keeps every line, including the cleared first one, and appends the
    		// package line only if none was found; when the first line was valid, nothing is
    		// written.
    		if (revised) {

    		    StringBuffer sb = new StringBuffer();
	    		for (String d : dataInFile) {
	    			sb.append(d);
	    			sb.append("\n");
	    		}

	    		if (fixed == false) {
	    			sb.append(PKG_TOKEN);
	    			sb.append(authCodeTab);
	    			sb.append("\n");
	    		}

	    		writeFile(context, null, false, sb.toString());
    		}

    		return strTab;
	    }catch(Exception e){
	    	SgpLogger.error(TAG, e.getMessage());
	      throw e;
	    }finally{
	    }
	}

	/**
	 * アプリIDとユーザーIDの保存
	 */
	static void saveAuthInfo(Context context, String authCode, String googleId, String facebookId) throws Exception {
	    try{
    		// The auth code must be non-blank and alphanumeric; missing ids are stored as empty
    		// fields, so the line always carries two tabs.
    		if (authCode == null || authCode.trim().length() == 0) {
    			throw new IllegalArgumentException("authCode is null");
    		}

    		if (isAlphanumeric(authCode) == false) {
                throw new IllegalArgumentException("authCode is error");
            }

    		if (facebookId == null) {
    			facebookId = "";
    		}
    		if (googleId == null) {
    			googleId = "";
    		}

    		//auth_cd	GoogleユーザID	FacebookID
    		String authCodeTab = String.format("%s\t%s\t%s", authCode, googleId, facebookId);


    		String pkgName = context.getPackageName();
    		final String PKG_TOKEN = pkgName + "=";

    		String strApp = readFile(context, null, false);

    		String[] dataInFile = null;

    		boolean fixed = false;

    		if (strApp != null && strApp.length() > 0) {
    			dataInFile = strApp.split("\n");

    			if (dataInFile != null && dataInFile.length > 0) {
    			    String line;
    				for (int i = 0; i < dataInFile.length; i++) {
    				    line = dataInFile[i];
    					if (line.indexOf(PKG_TOKEN) == 0) {
    					    // Only the first matching line is replaced; later lines with the same
    					    // token stay as they are.
    					    dataInFile[i] = PKG_TOKEN + authCodeTab;
    					    fixed = true;
    					    break;
    					}
    				}
    			}
    		}

    		// An empty record means no terminal id was saved yet, and nothing is written.
    		if (dataInFile == null || dataInFile.length == 0) {

    		    throw new Exception("termId not found");
    		}

    		StringBuffer sb = new StringBuffer();
    		for (String d : dataInFile) {
    			sb.append(d);
    			sb.append("\n");
    		}

        	// With no existing package line, one is appended after all kept lines; authCode a,
        	// googleId g and a null facebookId give com.x=a\tg\t.
        	if (fixed == false) {
        		sb.append(PKG_TOKEN);
        		sb.append(authCodeTab);
        		sb.append("\n");
        	}

    		writeFile(context, null, false, sb.toString());
	    }catch(Exception e){
		  throw e;
	    }finally{
	    }
	}

	/**
	 * 端末IDの取得
	 */
	static String getTermId(Context context) throws Exception {
	  SgpLogger.warn(TAG, "getTermId");
		String ret = null;
      try{
    		String strApp = readFile(context, null, false);
	 SgpLogger.debug(TAG, "getTermId アプリ領域から取得");
    		if (strApp != null && strApp.length() > 0) {
    			String[] dataInFile = strApp.split("\n");

    			if (dataInFile != null && dataInFile.length > 0) {
    				// Only the first line is the terminal id; a blank line gives null, and
    				// non-alphanumeric text such as ab-1 also gives null.
    				ret = dataInFile[0];
    				if (ret.trim().length() == 0) {
    					ret = null;
    				}
    				if (ret != null && isAlphanumeric(ret) == false) {
    		            return(null);
    		        }
    			}
    		}
    		return(ret);
      }catch(Exception e){
        throw e;
      }finally{
      }
	}

	/**
	 * 端末IDの保存
	 */
	static void setTermId(Context context, String termId) throws Exception {
	 SgpLogger.warn(TAG, "setTermId termId = " + termId);
      try{
    		if (termId == null || termId.trim().length() == 0) {
    			throw new IllegalArgumentException("termId is null");
    		}

    		if (isAlphanumeric(termId) == false) {
                throw new IllegalArgumentException("termId is error");
            }

    		String strApp = readFile(context, null, false);

	 SgpLogger.warn(TAG, "setTermId アプリ領域から取得");
    		String[] dataInFile = null;
    		if (strApp != null && strApp.length() > 0) {
    			dataInFile = strApp.split("\n");

    			if (dataInFile != null && dataInFile.length > 0) {

    			    // Only the first line is replaced, so the auth lines after it survive the
    			    // rewrite.
    			    dataInFile[0] = termId;
    			} else {

                    // Text made only of newlines, such as two line breaks, splits to an empty
                    // array and lands here.
                    dataInFile = new String[]{termId};
    			}
    		} else {
    			dataInFile = new String[]{termId};
    		}

    		StringBuffer sb = new StringBuffer();
    		for (String d : dataInFile) {
    			sb.append(d);
    			sb.append("\n");
    		}
    		writeFile(context, null, false, sb.toString());
	 SgpLogger.warn(TAG, "setTermId saveData");
      }catch(Exception e){
        throw e;
      }finally{
      }
	}

	/**
	 * UserAgentの取得
	 */
	public static String getUserAgentWithBuild(final Context context) {
		ResourceConfig resConf = ResourceConfig.getInstance(context);
		// Locale.US keeps the digits ASCII; version code 42 gives the native agent followed by "
		// Build:42".
		return SgpUtility.nativeGetUserAgent(context) + String.format(Locale.US, " Build:%d", resConf.getVersionCode());
	}

	/**
	 * UserAgentの取得
	 */
	public static String getUserAgentWithBuild(final Context context, final int versionCode) {
		// Same suffix as the single-argument form, but with the caller's version code instead of
		// ResourceConfig's.
		return nativeGetUserAgent(context) + String.format(Locale.US, " Build:%d", versionCode);
	}

	/**
	 * 外部ストレージのファイル読み込み
	 */
	public static synchronized String readFile(Context context, String fileName, boolean useSVNO) throws Exception {
	    // readFile, writeFile and deleteFile are static synchronized, so they exclude each other
	    // on the class lock.
	    checkStorageAccess(context, useSVNO);

		ResourceConfig resConf = ResourceConfig.getInstance(context);
		return nativeReadFile(context, fileName, useSVNO, resConf.getSvno());
	}
    private static native String nativeReadFile(Context context, String fileName, boolean useSVNO, int svno);


	/**
	 * 外部ストレージのファイル書き込み
	 * 書き込み後に読み戻した内容が一致しない場合は-1を返します
	 */
	public static synchronized int writeFile(Context context, String fileName, boolean useSVNO, String data) throws Exception {

	    checkStorageAccess(context, useSVNO);

		ResourceConfig resConf = ResourceConfig.getInstance(context);

        // Only a native result of 0 triggers a read back; the text read must equal data exactly,
        // or -1 replaces the success code, while any other native result is returned as given.
        int ret = nativeWriteFile(context, fileName, useSVNO, resConf.getSvno(), data);

        if (ret == 0) {
		    if (data.compareTo(nativeReadFile(context, fileName, useSVNO, resConf.getSvno())) != 0) {
        		ret = -1;
        	}
        }

		return ret;
	}
    private static native int nativeWriteFile(Context context, String fileName, boolean useSVNO, int svno, String data);
}
