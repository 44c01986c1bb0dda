/*
 * Shared base for the app's screens. On creation it binds the activity to the app-wide SgpAppBean
 * and its SgpConfig, creates the ad manager and free-coin helpers if they are missing, and applies
 * fullscreen mode and a configured background colour or image. Lifecycle callbacks pass start,
 * resume, pause, stop and destroy on to the ad manager when there is one. The back key, the
 * options menu and the exit and reset dialogs all go through handleBack, confirmExit and
 * confirmInit, and billing, history and OAuth screens return a result instead of asking to quit.
 * setupWindow has to run during creation, because the lifecycle callbacks use appBean and config
 * without null checks.
 */
package com.solrodex.sgp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrodex.sgp.activity.SgpMovieActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;

public abstract class SgpBaseActivity extends Activity implements OnGestureListener {
	/**
	 * These four are set by setupWindow and stay null until then, which is why the log helpers
	 * check config first.
	 */
	public String activityName = null;
	public SgpBaseActivity activity = null;
	public SgpAppBean appBean = null;
	public SgpConfig config =null;

	/**
	 * The activity is its own gesture listener, and onTouchEvent feeds every touch to this
	 * detector.
	 */
	protected GestureDetector gestureDetector = null;

	/**
	 * When type_title is true the title bar is removed; when false, a custom title is requested
	 * for setupTitleBar to fill later. Window features must be requested before content is set, so
	 * this runs straight after Activity.onCreate.
	 */
	private void setupWindow(boolean type_title){
		// The detector is created only once, so a repeated call keeps the existing one.
		if(gestureDetector==null) gestureDetector= new GestureDetector(this, this);
		activityName = this.getClass().getSimpleName();
		activity = this;
		appBean = SgpAppBean.fromContext(activity);
		config = appBean.getConfig();
		// The ad manager and free-coin helper live in appBean, so only the first activity that
		// finds them missing creates them and later screens reuse them.
		if(appBean.getAdManager()==null) appBean.initAdManager(this);
		if(appBean.getFreeCoin()==null) appBean.initFreeCoin(this);

		// Adding FLAG_FULLSCREEN and clearing FLAG_FORCE_NOT_FULLSCREEN hides the status bar.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		if(type_title)requestWindowFeature(Window.FEATURE_NO_TITLE);
		else requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		View root = getWindow().getDecorView();
    	String bgcolor = config.getBackgroundColor();
    	// A null or empty colour falls back to black. Color.parseColor accepts forms such as
    	// "#RRGGBB" and throws IllegalArgumentException on anything it cannot parse.
    	if(bgcolor!=null && bgcolor.length()>0)   root.setBackgroundColor(Color.parseColor(bgcolor));
    	else root.setBackgroundColor(Color.BLACK);

    	String classname = this.getClass().getName();
    	// The configured image is applied only when the class name matches neither the web view
    	// nor the movie activity; those screens keep just the colour.
    	if(classname != SgpWebviewActivity.class.getName() && classname != SgpMovieActivity.class.getName()){
    		String bgimage = config.getBackgroundImage();
    		if(bgimage!=null && bgimage.length()>0) {
    			Drawable bgimage_draw = config.loadDrawable(bgimage);
    			// If the drawable fails to load and comes back null, the background colour set
    			// above stays.
    			if(bgimage_draw !=null) root.setBackgroundDrawable(bgimage_draw);
    		}
    	}
	}
	/**
	 * Subclasses call this instead of relying on onCreate when they want a custom title. It calls
	 * Activity.onCreate directly, so setupWindow runs once with the chosen type_title.
	 */
	protected void createActivity(Bundle savedInstanceState , boolean type_title) {
		super.onCreate(savedInstanceState);
		setupWindow(type_title);
	}
	/**
	 * Keeps the display awake. onPause and forceExit both clear the flag again, so each resume has
	 * to call this again if needed.
	 */
	public void keepScreenOn() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	public void releaseScreenOn() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	public void log_info(String msg){
		if(config!=null) config.logInfo(activityName,msg);
	}
	public void log_error(String msg){
		if(config!=null) config.logError(activityName,msg);
	}
	/**
	 * Works only after setupWindow(false), because setFeatureInt needs FEATURE_CUSTOM_TITLE to
	 * have been requested. It belongs after setContentView so the title views exist.
	 */
	protected void setupTitleBar() {
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.sgp_titlebar_layout);
		ImageView icon = (ImageView)findViewById(R.id.sgpTitlebarIcon);
		icon.setImageResource(config.getIconResId());
		TextView text = (TextView)findViewById(R.id.sgpTitlebarTitle);
		text.setText(config.getAppTitle());
		String text_color = config.getTitleTextColor();
		// A null colour keeps the layout's default text colour.
		if(text_color!=null) text.setTextColor(Color.parseColor(text_color));
	}
	@SuppressLint("InflateParams")
	private void showVersionDialog(){
		try{
			String title = config.getAppTitle();
			LayoutInflater inflater = LayoutInflater.from(this);
			View view = inflater.inflate(R.layout.sgp_version_dialog_layout, null);

			int build = config.getBuildNumber();
			String version = String.format("Version %s", config.getVersionName());
			// For example, version name "1.2" with build 34 gives "Version 1.2  (build 34)". A
			// build of 0 or less drops the suffix.
			if(build > 0) version += String.format("  (build %d)",build);

			TextView rev = (TextView)view.findViewById(R.id.sgpVersionBuild);
			rev.setText(version);


			String invitecode =appBean.getInvitationCode();
			if(invitecode!=null && invitecode.length()>0){
				TextView invite = (TextView)view.findViewById(R.id.sgpVersionInvite);
				invite.setText(invitecode);
			}else{
				// With no code, both the label and its container are hidden so no empty row is
				// left.
				TextView labelinvite = (TextView)view.findViewById(R.id.sgpVersionLabelInvite);
				labelinvite.setVisibility(View.GONE);

				RelativeLayout invitebase = (RelativeLayout)view.findViewById(R.id.sgpVersionInvitBase);
				invitebase.setVisibility(View.GONE);
			}


			String googleId =appBean.getGoogleId();
			TextView linked = (TextView)view.findViewById(R.id.sgpVersionLinked);
			if(googleId!=null && googleId.length()>0){
				linked.setText(googleId);
			}else{
				TextView labelinked = (TextView)view.findViewById(R.id.sgpVersionLabelLinked);
				labelinked.setVisibility(View.GONE);

				linked.setVisibility(View.GONE);
			}

			final Button copybtn = (Button)view.findViewById(R.id.sgpVersionCopyButton);
			// The code is captured in a final local for the click listener. When it is null, a tap
			// copies nothing.
			final String copy_invite = invitecode;
			copybtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
			    	if(copy_invite!=null){
			        	ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
		            	clipboard.setPrimaryClip(ClipData.newPlainText("invitation",copy_invite));
			    	}
				}
			});

			// The dialog has the inflated view as its body and a single OK button.
			SgpUtility.showDialog(this,null,null,title,new String[]{getString(android.R.string.ok)},view);
		}catch(Exception e){
			log_error(e.getMessage());
		}
	}
	public SgpAppBean getAppBean() {
		return appBean;
	}
	public SgpConfig getConfig() {
		return config;
	}
	public boolean isLandscape() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
	public void handleBack() {
		// A positive "resultCode" extra means the caller expects a result, so the screen finishes
		// with RESULT_OK instead of offering to quit.
		if(this.getIntent().getIntExtra("resultCode", 0)>0) {
			finishWithResult(RESULT_OK,null);
			finish();
			return;
		}
		// Billing, history and OAuth screens are sub-flows. They simply finish with RESULT_OK,
		// while every other screen asks whether to quit the whole app.
		if(      this instanceof com.solrodex.sgp.activity.SgpBillingActivity
			  || this instanceof com.solrodex.sgp.activity.SgpHistoryActivity
			  || this instanceof com.solrodex.sgp.activity.SgpOauthActivity
	    ){
			setResult(RESULT_OK,null);
			finish();
		}else{
			confirmExit();
		}
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event){
		// Back is consumed on both press and release, but handleBack runs only on ACTION_UP, so
		// one press triggers it once.
		if(event.getKeyCode()== KeyEvent.KEYCODE_BACK){
			if(event.getAction()== KeyEvent.ACTION_UP){
				handleBack();
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	/**
	 * Ends the whole app rather than one activity. The keep-screen-on flag is cleared, the task is
	 * moved to the back, and then this process is killed.
	 */
	protected void forceExit(){
		releaseScreenOn();
    	moveTaskToBack(true);
        android.os.Process.killProcess(android.os.Process.myPid());
	}
	protected void confirmExit(){
		SgpUtility.showConfirmDialog(this, new SgpUtility.onDialogFinishedListener(){
    		@Override
    		public void onDialogFinished(final int which){
    			if(which==DialogInterface.BUTTON_POSITIVE)forceExit();
    		}
    	},activity.getString(R.string.SGP_MSG_CONFIRM_EXIT));
	}
	/**
	 * On confirm, the reset request is recorded in appBean before forceExit, because nothing runs
	 * after the process is killed.
	 */
	protected void confirmInit(){
		SgpUtility.showConfirmDialog(this, new SgpUtility.onDialogFinishedListener(){
    		@Override
    		public void onDialogFinished(final int which){
    			if(which==DialogInterface.BUTTON_POSITIVE){
    				appBean.requestReset();
    				forceExit();
    			}
    		}
    	},activity.getString(R.string.SGP_MSG_CONFIRM_INIT));
	}
	public void finishWithResult(final int resultCode, final Intent data) {
		setResult (resultCode, data);
		finish();
	}
	/**
	 * An empty hook that subclasses override to receive results from other activities.
	 */
	public void onExternalResult(Activity resultActivity,String result) {
	}
	public void showMessage(String msg){
		SgpUtility.showAlert(this, msg, null);
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Each lifecycle forward checks for the ad manager, since appBean may hold none.
		if(appBean.getAdManager()!=null) appBean.getAdManager().onActivityStart(activity);
	}
	@Override
	protected void onStop() {
		super.onStop();
		if(appBean.getAdManager()!=null) appBean.getAdManager().onActivityStop(activity);
	}

	@Override
	public void onResume() {
		super.onResume();
		if(appBean.getAdManager()!=null) appBean.getAdManager().onActivityResume(activity);
	}
	@Override
	public void onPause() {
		// The screen-on flag is released before super.onPause, so a paused screen never keeps the
		// display awake.
		releaseScreenOn();
		super.onPause();
		if(appBean.getAdManager()!=null) appBean.getAdManager().onActivityPause(activity);
	}
    @Override
    protected void onDestroy() {
    	super.onDestroy();
		if(appBean.getAdManager()!=null) appBean.getAdManager().onActivityDestroy(activity);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default creation path removes the title bar.
        setupWindow(true);
    }
    @Override
	public boolean onTouchEvent(MotionEvent e) {
	    // Touches reach the gesture detector first. With the no-op callbacks below all returning
	    // false, nothing is consumed unless a subclass overrides them, for example onFling.
	    if (gestureDetector != null && gestureDetector.onTouchEvent(e))  return true;
	    return super.onTouchEvent(e);
	}
	@Override
    public boolean onDown(MotionEvent e) {
	    return false;
	}
	@Override
	public void onLongPress(MotionEvent e) {
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	    return false;
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
	    return false;
	}
	@Override
	public void onShowPress(MotionEvent e) {
	}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		boolean result = true;
		// The three sub-flow screens get an empty menu, while all others inflate the shared menu.
		if(      this instanceof com.solrodex.sgp.activity.SgpBillingActivity
			  || this instanceof com.solrodex.sgp.activity.SgpHistoryActivity
			  || this instanceof com.solrodex.sgp.activity.SgpOauthActivity)
		{
		}else{
			MenuInflater mi = getMenuInflater();
			mi.inflate(R.menu.sgp_menu_layout, menu);
			if(config.isMenuEnabled()){
				// The reset entry uses item id 1. onOptionsItemSelected has no explicit case for
				// it and sends it to confirmInit through its final branch.
				menu.add(0, 1, 0, getString(R.string.SGP_CAPTION_INIT)).setIcon(android.R.drawable.ic_menu_delete);
			}
			// history is only offered on the web view in server mode "2" once an account exists
			boolean invisible =  (this instanceof SgpWebviewActivity) && (config.getServerMode().compareTo("2")==0);
			if(invisible && (appBean.getAuthCode().equals("") || appBean.getTermId().equals("")))invisible=false;
			// When the menu is disabled, the history item is hidden as well.
			if(config.isMenuEnabled()==false) invisible=false;
			MenuItem menuItem = menu.findItem(R.id.sgpMenuItemHistory);
			// Guards against the inflated menu not containing a history item.
			if(menuItem!=null){
				menu.findItem(R.id.sgpMenuItemHistory).setVisible(invisible);
			}
			result = super.onCreateOptionsMenu(menu);
		}
		return result;
	}
	public boolean onOptionsItemSelected(android.view.MenuItem item) {

		if (item.getItemId() == R.id.sgpMenuItemAbout) {
			showVersionDialog();
		} else if (item.getItemId() == R.id.sgpMenuItemExit) {
			confirmExit();
		} else if (item.getItemId() == R.id.sgpMenuItemHistory) {
			SgpUtility.showHistory(activity);
		} else {
			// Any id not matched above, including the reset entry with id 1, leads to the reset
			// confirmation.
			confirmInit();
		}
		return true;
	}
}
