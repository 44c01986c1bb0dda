/*
 * An Application subclass that holds the process-wide game session: scene, main WebView, term and
 * auth identifiers, status, free-form attributes, and lazily built helpers. The term ID and the
 * auth code with its Google and Facebook IDs are loaded from storage through SgpUtility on first
 * read. A changed value is saved back, with null IDs stored as "". backupState, restoreState and
 * clearBackup save the session fields, blank them, and put them back later. onCreate builds the
 * config, installs a crash handler that passes each crash on to the previous handler, and makes
 * sure the attribute map exists.
 */
package com.solrodex.sgp;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDiskIOException;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.format.DateFormat;
import android.webkit.WebView;

import com.facebook.model.GraphUser;
import com.solrodex.sgp.billing.SkuDetails;
import com.solrodex.sgp.common.SgpSoundManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.HashMap;

public class SgpAppBean extends Application {
	/**
	 * Null until onCreate creates it; getConfig returns it as is.
	 */
	SgpConfig config = null;
	// current scene name
	private String scene = null;
	// main view of webview screen
	private WebView webView = null;	
	// term id
	private String termId = null;
	private String authCode = null;
	private String invitationCode = null;
	private String googleId = null;
	private String facebookId = null;
	private GraphUser user = null;
	private int status = 0;
	/**
	 * False until markStarted; isFirstStart returns its negation, and no code shown here resets
	 * it.
	 */
	private boolean started = false;
	private HashMap<String, Object> attributes = null;
	private SgpAdManager adManager = null;
	private SgpFreeCoin freeCoin = null;
	private Intent intent = null;
	/**
	 * Non-null while a snapshot is held; a second backupState call keeps the first snapshot.
	 */
	private HashMap<String, Object> backup = null;
	private SkuDetails buyingSku = null;
	private SgpSoundManager soundManager = null;
	private String cachedValue = null;

	/**
	 * Returns null instead of throwing when the application context is not an SgpAppBean or the
	 * context is null, because the cast or call failure is caught; callers must handle null.
	 */
	public static synchronized SgpAppBean fromContext(Context context) {
		SgpAppBean bean = null;
		try {
			bean = (SgpAppBean)(context.getApplicationContext());
		} catch (Exception ex) {
		}
		return bean;
	}
	
	/**
	 * Only the first call after clearBackup records values, so repeated backups never overwrite
	 * the saved session with already-blanked fields.
	 */
	public void backupState() {
		if (backup == null) {
			backup = new HashMap<String, Object>();
			backup.put("mScene", this.scene);
			backup.put("mWebView", this.webView);
			backup.put("mTermId", this.termId);
			backup.put("mAuthCode", this.authCode);
			backup.put("mInvitationCode", this.invitationCode);
			backup.put("mGoogleId", this.googleId);
			backup.put("mFacebookId", this.facebookId);
			// status is boxed to Integer here, and restoreState unboxes it.
			backup.put("mStatus", this.status);
			backup.put("mBuyingSku", this.buyingSku);
		}
		this.scene = null;
		this.webView = null;
		this.termId = null;
		this.authCode = null;
		this.invitationCode = null;
		this.googleId = null;
		this.facebookId = null;
		this.status = 0;
		// attributes and intent are cleared but not saved, so restoreState leaves attributes empty
		// and intent null.
		this.attributes = new HashMap<String, Object>();
		this.intent = null;
		this.buyingSku = null;
	}
	
	/**
	 * Does nothing without a snapshot and keeps the snapshot afterwards; user, started, attributes
	 * and intent are not restored.
	 */
	public void restoreState() {
		if (backup != null) {
			this.scene = (String) backup.get("mScene");
			this.webView = (WebView) backup.get("mWebView");
			this.termId = (String) backup.get("mTermId");
			this.authCode = (String) backup.get("mAuthCode");
			this.invitationCode = (String) backup.get("mInvitationCode");
			this.googleId = (String) backup.get("mGoogleId");
			this.facebookId = (String) backup.get("mFacebookId");
			try {
				// Guards the unboxing so that a null entry leaves status unchanged instead of
				// throwing.
				this.status = (Integer) backup.get("mStatus");
			} catch (Exception ex) {
			}
			this.buyingSku = (SkuDetails) backup.get("mBuyingSku");
		}
	
	}
	
	public void clearBackup() {
		backup = null;
	}
	
	public void setIntent(Intent intent) {
		this.intent = intent;
	}
	
	public void setBuyingSku(SkuDetails sku) {
		buyingSku = sku;
	}
	
	public SgpConfig getConfig(){
		return config;
	}
	
	/**
	 * Creates a new SgpAdManager on each call and runs its init, replacing any earlier instance.
	 */
	public void initAdManager(SgpBaseActivity activity) {
		adManager = new SgpAdManager();
		adManager.init(activity);
	}
	
	public SgpAdManager getAdManager() {
		return adManager;
	}
	
	public void initFreeCoin(SgpBaseActivity activity) {
		freeCoin = new SgpFreeCoin();
		freeCoin.init(activity);
	}
	
	/**
	 * Builds the manager with the first caller's activity; later calls ignore their argument and
	 * return the same instance.
	 */
	public SgpSoundManager getSoundManager(SgpBaseActivity activity) {
		if (soundManager == null) {
			soundManager = new SgpSoundManager(activity);
		}
		return soundManager;
	}
	
	public SgpFreeCoin getFreeCoin() {
		return freeCoin;
	}
	
	public SgpAppBean() {
		super();
	}
	
	public void setScene(String scene) {
		this.scene = scene;
	}

	public void setWebView(WebView webView) {
		this.webView = webView;
	}

	/**
	 * Ignores null, blank and unchanged values. A new value is cached and saved through
	 * SgpUtility, and any save error is swallowed.
	 */
	public void setTermId(String termId) {
		if (termId != null && termId.trim().length() != 0) {
			if (this.termId == null || this.termId.compareTo(termId) != 0) {
				this.termId = termId;
				if (this.termId == null) {
					this.termId = "";
				}
				try {
					SgpUtility.saveTermId(this, this.termId);
				} catch (Exception ex) {
				}
			}
		}
	}
	
	/**
	 * A new auth code replaces both IDs outright, even with nulls. For the same auth code, an ID
	 * changes only when a non-empty new ID is given, so empty input never erases a stored ID.
	 * Example: stored ("A","g1","") plus call ("A", null, "f1") keeps g1, sets f1, and saves.
	 * Nothing is logged or saved unless something changed.
	 */
	public void setAuthCode(String code, String googleId, String facebookId) {
		if (code == null || code.trim().length() == 0) {
			return;
		}
		boolean changed = false;
		if (this.authCode == null || this.authCode.compareTo(code) != 0) {
			this.authCode = code;
			this.googleId = googleId;
			this.facebookId = facebookId;
			changed = true;
		} else {
			// check for google id
			if (this.googleId == null || this.googleId.length() == 0) {
				if (googleId != null && googleId.length() != 0) {
					this.googleId = googleId;
					changed = true;
				}
			} else if (googleId != null && googleId.length() != 0 && this.googleId.compareTo(googleId) != 0) {
				this.googleId = googleId;
				changed = true;
			}
			// check for facebook id
			if (this.facebookId == null || this.facebookId.length() == 0) {
				if (facebookId != null && facebookId.length() != 0) {
					this.facebookId = facebookId;
					changed = true;
				}
			} else if (facebookId != null && facebookId.length() != 0 && this.facebookId.compareTo(facebookId) != 0) {
				this.facebookId = facebookId;
				changed = true;
			}
			
			if (changed == false) {
				return;
			}
		}
		// Null IDs become "", so the saved triple never contains null.
		if (this.googleId == null) {
			this.googleId = "";
		}
		if (this.facebookId == null) {
			this.facebookId = "";
		}
		try {
			config.log(this.getClass().getSimpleName(), "setAuthCode:set:" + this.authCode + " gid:" + this.googleId + " fid:" + this.facebookId);
			SgpUtility.saveAuthCode(this, this.authCode, this.googleId, this.facebookId);
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Ignores blank and unchanged IDs; otherwise it saves the whole triple with the current
	 * authCode and facebookId fields.
	 */
	public void setGoogleId(String id) {
		if (id != null && id.trim().length() != 0) {
			if (this.googleId == null || this.googleId.compareTo(id) != 0) {
				this.googleId = id;
				if (this.googleId == null) {
					this.googleId = "";
				}
				try {
					SgpUtility.saveAuthCode(this, this.authCode, this.googleId, this.facebookId);
				} catch (Exception ex) {
				}
			}
		}
	}
	
	public void setInvitationCode(String code) {
		this.invitationCode = code;
	}
	
	public void setUser(GraphUser user) {
		this.user = user;
	}
	
	public String getScene() {
		return this.scene;
	}

	/**
	 * Appends the values without URL-encoding. Example: prefix "?", auth code a1 and term t1 give
	 * ?opensocial_owner_id=a1&sgp_term_id=t1&sgp_market_type= followed by the config's market
	 * type. A missing auth code leaves its value empty.
	 */
	public String buildQueryString(String prefix){
		String authCode = this.getAuthCode();
		String termId = this.getTermId();
		
		StringBuffer buf = new StringBuffer();
		if (prefix != null && prefix.length() > 0) {
			buf.append(prefix);
		}
		buf.append("opensocial_owner_id=").append(authCode);
		buf.append("&sgp_term_id=").append(termId);
		buf.append("&sgp_market_type=").append(this.config.getMarketType());
		
		return buf.toString();
	}	
	
	public WebView getWebView(){
		return this.webView;
	}

	public Object getAttribute(String key){
		return this.attributes != null ? this.attributes.get(key) : null;
	}

	/**
	 * A null value removes the key, so getAttribute cannot tell a stored null from an absent key.
	 */
	public void setAttribute(String key, Object value){
		if ( this.attributes == null ){
			this.attributes = new HashMap<String, Object>(); 
		}
		if ( value == null ){
			this.attributes.remove(key);
		}
		else {
			this.attributes.put(key, value);
		}
	}
	
	public int getStatus(){
		return this.status;
	}

	public void setStatus(int status){
		this.status = status;
	}

	public boolean isFirstStart(){
		return !this.started;
	}
	
	public void markStarted() {
		this.started = true;
	}
	
	/**
	 * Loads from storage once; a failed load or no saved value caches "", so storage is not read
	 * again until setTermId stores a new value.
	 */
	public String getTermId() {
		if (termId == null) {
			try {
				termId = SgpUtility.loadTermId(this);
			} catch (Exception ex) {
				termId = null;
			}
			if (termId == null) {
				termId = "";
			}
		}
		return termId;
	}
	
	/**
	 * The first call reads the saved [authCode, googleId, facebookId] array. A shorter array
	 * leaves the missing IDs null, and any load failure nulls all three. A missing code is cached
	 * as "", so isLoggedOut treats the user as logged out and storage is not read again.
	 */
	public String getAuthCode() {
		if (authCode == null) {
			try {
				String[] codes = SgpUtility.loadAuthCode(this);
				authCode = codes[0];
				if (codes.length > 1) {
					googleId = codes[1];
				} else {
					googleId = null;
				}
				if (codes.length > 2) {
					facebookId = codes[2];
				} else {
					facebookId = null;
				}
			} catch (Exception ex) {
				authCode = null;
				googleId = null;
				facebookId = null;
			}
			if (authCode == null) {
				authCode = "";
			}
		}
		return authCode;
	}
	
	public String getInvitationCode() {
		return invitationCode;
	}
	
	/**
	 * Reads storage only while authCode is still unloaded; otherwise it returns the field as is,
	 * which is null when getAuthCode loaded an array without a Google ID. On failure, facebookId
	 * is left untouched.
	 */
	public String getGoogleId() {
		if (authCode == null) {
			try {
				String[] codes = SgpUtility.loadAuthCode(this);
				authCode = codes[0];
				if (codes.length > 1) {
					googleId = codes[1];
				} else {
					googleId = null;
				}
				if (codes.length > 2) {
					facebookId = codes[2];
				} else {
					facebookId = null;
				}
			} catch (Exception ex) {
				authCode = null;
				googleId = null;
			}
			if (googleId == null) {
				googleId = "";
			}
		}
		return googleId;
	}
	
	public GraphUser getUser() {
		return this.user;
	}
	
	public boolean isLoggedOut() {
		String authCode = this.getAuthCode();
		return authCode == null || authCode.length() == 0;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (this.config == null){
			this.config = new SgpConfig(this);
		}
		// The previous handler is captured so that the finally block passes every crash on to it
		// after the extra handling below.
		final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			private volatile boolean handling = false;
			@Override
			public void uncaughtException(Thread thread, Throwable e){
				try{
					FileOutputStream fo = null;
					// A SQLite disk I/O failure, either thrown directly or as the cause, shows the
					// disk-full message before the crash continues.
					if( (e instanceof SQLiteDiskIOException) || (e.getCause() instanceof SQLiteDiskIOException) ) {
						SgpUtility.showDialog(getApplicationContext(), getString(R.string.SGP_MSG_ERR_DISK_FULL), (Bitmap)null, (String)null);
					}
					if (!handling) {
						handling = true;
					}
					if (config.isDebug()){
						// in debug builds, append the stack trace to a file in the downloads folder
						try{
							StringWriter sw = new StringWriter();
							e.printStackTrace( new PrintWriter(sw) );
							String stackTrace = sw.toString();
							stackTrace += "\n";
							
							String externalStorage = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
							
							String fileName = externalStorage + "/" + getPackageName() +"_stackTrace.txt";
							
							// Opens the file in append mode, so each crash adds a timestamped
							// entry instead of replacing the file.
							fo = new FileOutputStream(fileName, true);
							
							String dateNow = "";
							dateNow = DateFormat.format("yyyy-MM-dd kk:mm:ss", Calendar.getInstance()).toString();
							dateNow += "\n";
							
							fo.write(dateNow.getBytes(), 0, dateNow.getBytes().length);
							fo.write(stackTrace.getBytes(), 0, stackTrace.getBytes().length);
							fo.flush();
						}
						catch(Exception ex){
						}
						finally{
							// Closes the stream even when writing failed; errors from close are
							// ignored.
							try{
								if (fo != null){
									fo.close();
								}
							}
							catch(IOException ex3){
							}
						}
					}
				}
				catch(Exception ex){
				}
				finally{
					defaultHandler.uncaughtException(thread, e);
				}
			}
		});
		
		// Makes sure the map exists before any setAttribute or backupState call.
		if ( this.attributes == null ){
			this.attributes = new HashMap<String, Object>();
		}
	}	

}
