/*
 * Plays the device's part for the app under Robolectric. Each step round advances the main looper
 * and waits for AsyncTask work, prints new dialogs, and answers permission requests. It also
 * starts the activities and services the app asked for, returns for-result answers, and sends the
 * page-load and video-completion callbacks that the web view and video view do not send here.
 * runUntilIdle repeats rounds until one changes nothing, and tests call it or settle after each
 * action. Everything seen is printed as "==" lines and kept in lines. Apart from the static
 * server, all state belongs to the instance.
 */
package com.solrodex.sgp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.solrodex.sgp.activity.SgpWebviewActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import standin.platform.PlatformServer;

/**
 * The host's part under Robolectric, for the launcher and the tests: starts the activities and
 * services the app starts (with the intents it gave), lets the main looper and the background tasks
 * run, answers the system's permission prompt, and prints each screen and dialog.
 */
public class Host {
    /**
     * Points at the loopback address on the server's default port; page URLs and admin requests
     * both use it.
     */
    public static final String SERVER = "http://127.0.0.1:" + PlatformServer.DEFAULT_PORT;
    /**
     * Static, so one server serves every Host and test in the JVM until stopServer.
     */
    private static PlatformServer server;

    public final Application app = RuntimeEnvironment.getApplication();

    public Host() {
        // the device's decoders: every sound and movie plays for two seconds
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }
    /**
     * Every activity start has built, in start order, finished ones included; current searches it
     * from the end.
     */
    public final List<Activity> activities = new ArrayList<>();
    public final List<String> lines = new ArrayList<>();
    /**
     * Intents whose component is in another package or that name no component, in the order they
     * were started.
     */
    public final List<Intent> outside = new ArrayList<>();
    /**
     * getShownDialogs keeps returning dialogs already printed, so this list makes each one print
     * once.
     */
    private final List<Dialog> seenDialogs = new ArrayList<>();
    /**
     * The last permission request stays the same object each round; remembering it keeps a request
     * from being answered twice.
     */
    private final List<Object> answered = new ArrayList<>();
    private final List<VideoView> played = new ArrayList<>();
    /**
     * The last description printed for each activity; a screen is printed again only when its
     * description changes.
     */
    private final Map<Activity, String> screens = new HashMap<>();
    /**
     * For each web view, the headers object of the load last reported; a load counts as new only
     * when the recorded object differs from this one by reference.
     */
    private final Map<WebView, Object> pages = new HashMap<>();
    /** Whether the browser finishes the pages it starts (a page that hangs does not). */
    public boolean finishPages = true;
    /**
     * Maps a started child to the activity that wants its result; requests holds the intent to
     * pass back with it.
     */
    private final Map<Activity, Activity> callers = new HashMap<>();
    private final Map<Activity, Intent> requests = new HashMap<>();
    public boolean grantPermissions = true;

    /** The platform stand-in on its port (started once, or already running), emptied. */
    public static void startServer() throws IOException {
        // On a BindException, server stays null, so the next call tries to bind again, and the
        // reset goes to whatever answers on the port.
        if (server == null) {
            try {
                server = PlatformServer.start(PlatformServer.DEFAULT_PORT);
            } catch (BindException alreadyRunning) {
                // a stand-in started by hand answers on the port
            }
        }
        admin("/admin/reset", "");
    }

    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** A request to the stand-in server; its answer's text. */
    public static String admin(String path, String form) throws IOException {
        // The form is sent as the UTF-8 body of a POST with no content type set; getResponseCode
        // makes the request complete.
        HttpURLConnection conn = (HttpURLConnection) new URL(SERVER + path).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        conn.getResponseCode();
        // For an error status, getInputStream throws an IOException, so a failed admin call fails
        // the test.
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * A player that an earlier run of the app made: known to the platform and saved in the device's
     * store, which the app reads again as at a new start. Returns the platform's entry.
     */
    public JSONObject returningPlayer(String form) throws Exception {
        JSONObject entry = new JSONObject(admin("/api/create/", form)).getJSONObject("entry");
        // Stores the entry's term id and sign-in ids as the app would have saved them; onCreate
        // then makes the application read them again.
        SgpUtility.setTermId(app, entry.getString("termId"));
        SgpUtility.saveAuthInfo(app, entry.getString("authCode"), entry.getString("googleId"), entry.getString("facebook_id"));
        app.onCreate();
        return entry;
    }

    /** Launches the app and starts the game: a new player presses Start, a returning one Top. */
    public SgpWebviewActivity play() {
        launchApp();
        runUntilIdle();
        SgpWebviewActivity webview = (SgpWebviewActivity) current();
        // findViewById gives null when the view is absent; a create button marks a new player,
        // otherwise Top is pressed.
        View create = webview.findViewById(ViewIds.CREATE_BUTTON);
        (create != null ? create : webview.findViewById(ViewIds.GET_TOP)).performClick();
        runUntilIdle();
        return webview;
    }

    /** What the page's alert() asks of the bridge, through the chrome client the web view holds; whether it was answered OK. */
    public boolean alert(SgpWebviewActivity activity, String message) {
        final boolean[] confirmed = new boolean[1];
        WebView page = activity.findViewById(ViewIds.WEBVIEW);
        // runUntilIdle lets whatever the bridge posted run before the answer is read.
        shadowOf(page).getWebChromeClient().onJsAlert(page, page.getUrl(), message, new JsResult(r -> confirmed[0] = r.getResult()));
        runUntilIdle();
        return confirmed[0];
    }

    public Activity current() {
        // Returns the newest activity that is not finishing; if all are finishing it returns the
        // last one, and null when there are none.
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).isFinishing()) {
                return activities.get(i);
            }
        }
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    public void print(String line) {
        lines.add(line);
        System.out.println(line);
    }

    /** Starts the app as the launcher does. */
    public Activity launchApp() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent);
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T start(Intent intent) {
        try {
            // The intent must name an explicit component, since the class comes from its class
            // name.
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup takes the activity through create, start, resume and becoming visible, so its
            // first screen can be described at once.
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            activities.add(activity);
            screens.put(activity, describe(activity.getWindow().getDecorView()));
            print("== screen " + cls.getSimpleName() + screens.get(activity));
            return (T) activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lets a fixed stretch of app time pass on the main looper (five times the given time, in steps
     * of 100 ms, with real time for background tasks between the steps), then lets the app's
     * background tasks in flight answer, however busy the machine is.
     */
    public void settle(long millis) {
        // There are millis/20 passes of 100 ms each, at least one: settle(400) gives 20 passes, or
        // 2 s of app time, and settle(10) gives one pass, or 100 ms. Each pass also sleeps 20 ms
        // of real time.
        for (long pass = 0; pass < Math.max(1, millis / 20); pass++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            pause();
        }
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Waits up to 5 s of real time for running and queued AsyncTask work, idling the looper
        // between checks so results posted back to the main thread are handled.
        long end = System.currentTimeMillis() + 5000;
        shadowOf(Looper.getMainLooper()).idle();
        while ((tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
            pause();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void pause() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * One round: time passes, new dialogs are printed, the permission prompt is answered and the
     * app's own activities that were started are started. Returns whether anything happened.
     */
    public boolean step() {
        // Every round first advances 2 s of app time.
        settle(400);
        boolean changed = printDialogs();
        for (Activity activity : new ArrayList<>(activities)) {
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null && !answered.contains(request)) {
                answered.add(request);
                int[] results = new int[request.requestedPermissions.length];
                for (int i = 0; i < results.length; i++) {
                    if (grantPermissions) {
                        // Grants go to the shadow application, so later permission checks see
                        // them, and the same results go to the activity's callback.
                        shadowOf(app).grantPermissions(request.requestedPermissions[i]);
                    }
                    results[i] = grantPermissions ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                }
                print("== permission " + String.join(",", request.requestedPermissions) + (grantPermissions ? " granted" : " denied"));
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                changed = true;
            }
        }
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            changed = true;
            // Permission-prompt intents were answered above, so they are dropped here.
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                continue;
            }
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                // the screen on top started it; a request code means it waits for the result
                Activity caller = current();
                Intent request = null;
                ShadowActivity.IntentForResult forResult;
                // Takes the caller's for-result starts in order until one matches the started
                // intent; a request code below zero means a plain start that wants no result.
                while (caller != null && (forResult = shadowOf(caller).getNextStartedActivityForResult()) != null) {
                    if (forResult.intent.filterEquals(next)) {
                        request = forResult.requestCode >= 0 ? forResult.intent : null;
                        break;
                    }
                }
                Activity child = start(next);
                if (request != null) {
                    callers.put(child, caller);
                    requests.put(child, request);
                }
            } else {
                outside.add(next);
                print("== outside the app: " + next.getAction() + " " + next.getDataString());
            }
        }
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            startService(service);
            changed = true;
        }
        // Iterates over a copy because finished children are removed from callers inside the loop.
        for (Activity child : new ArrayList<>(callers.keySet())) {
            if (child.isFinishing()) {
                Activity caller = callers.remove(child);
                print("== result " + shadowOf(child).getResultCode() + " to " + caller.getClass().getSimpleName());
                // Gives the caller the child's result code and data, as onActivityResult would.
                shadowOf(caller).receiveResult(requests.remove(child), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
                changed = true;
            }
        }
        Activity top = current();
        if (top != null) {
            String screen = describe(top.getWindow().getDecorView());
            // put returns the previous description, so one call both stores the new one and tells
            // whether it changed.
            if (!screen.equals(screens.put(top, screen))) {
                print("== screen " + top.getClass().getSimpleName() + screen);
                changed = true;
            }
        }
        WebView page = top == null ? null : find(top.getWindow().getDecorView(), WebView.class);
        String url = page == null ? null : shadowOf(page).getLastLoadedUrl();
        Object load = page == null ? null : shadowOf(page).getLastAdditionalHttpHeaders();
        // javascript: URLs run script in the current page, so they do not count as a page load.
        if (url != null && !url.startsWith("javascript:") && load != pages.put(page, load)) {
            print("== the page loads: " + url);
            shadowOf(page).getWebViewClient().onPageStarted(page, url, null);
            if (finishPages) {
                shadowOf(page).getWebViewClient().onPageFinished(page, url);
            }
            changed = true;
        }
        VideoView video = top == null ? null : find(top.getWindow().getDecorView(), VideoView.class);
        // Each VideoView with a path is completed once; the completion listener gets a null
        // player.
        if (video != null && !played.contains(video) && shadowOf(video).getVideoPath() != null) {
            played.add(video);
            print("== the movie plays to its end: " + shadowOf(video).getVideoPath());
            shadowOf(video).getOnCompletionListener().onCompletion(null);
            changed = true;
        }
        // A false result is what ends runUntilIdle.
        return changed;
    }

    /** Android runs a service that was started: an IntentService handles its intent and ends. */
    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        try {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            print("== service " + cls.getSimpleName());
            if (IntentService.class.isAssignableFrom(cls)) {
                // An IntentService handles its intent and is destroyed; any other service is
                // created and given one start command with flags 0 and start id 1, and stays
                // alive.
                Robolectric.buildIntentService((Class<IntentService>) cls, intent).create().handleIntent().destroy();
            } else {
                Robolectric.buildService((Class<Service>) cls, intent).create().startCommand(0, 1);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Depth-first and in child order; the root itself is returned when it matches.
     */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The answer of a screen outside the app (a sign-in screen) that the activity started for a result. */
    public void answer(Activity caller, int resultCode, Intent data) {
        ShadowActivity.IntentForResult forResult;
        // Skips starts with a negative request code and answers the first start made for a result.
        do {
            forResult = shadowOf(caller).getNextStartedActivityForResult();
        } while (forResult.requestCode < 0);
        Intent request = forResult.intent;
        print("== answer " + resultCode + " from " + request.getAction());
        shadowOf(caller).receiveResult(request, resultCode, data);
    }

    /** The user taps a notification: Android starts what its intent names. */
    public Activity tap(android.app.Notification notification) {
        print("== tap the notification: " + notification.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
        // Starts the intent saved in the notification's content PendingIntent directly.
        return start(shadowOf(notification.contentIntent).getSavedIntent());
    }

    /** Runs rounds until the app waits for the user. */
    public void runUntilIdle() {
        // At most 40 rounds, each at least 2 s of app time, so up to 80 s can pass before printing
        // where the app waits.
        for (int i = 0; i < 40 && step(); i++) {
        }
        print("== waits for the user on " + (current() == null ? "nothing" : current().getClass().getSimpleName()));
    }

    private boolean printDialogs() {
        boolean changed = false;
        // Shown dialogs include ones already dismissed, hence the check against seenDialogs.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!seenDialogs.contains(dialog)) {
                seenDialogs.add(dialog);
                print("== dialog" + describe(dialog));
                changed = true;
            }
        }
        return changed;
    }

    /** The dialog on top that is still showing. */
    public AlertDialog dialog() {
        // settle(100) advances 0.5 s; the search then runs from the newest dialog and returns only
        // an AlertDialog still showing.
        settle(100);
        printDialogs();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i) instanceof AlertDialog) {
                return (AlertDialog) shown.get(i);
            }
        }
        return null;
    }

    public static String message(AlertDialog dialog) {
        CharSequence message = shadowOf(dialog).getMessage();
        // A dialog with an empty message but a custom view reports that view's texts instead.
        if ((message == null || message.length() == 0) && dialog.findViewById(android.R.id.custom) != null) {
            return texts(dialog.findViewById(android.R.id.custom));
        }
        return message == null ? null : message.toString();
    }

    /** Presses a dialog button as the user does. */
    public void press(AlertDialog dialog, int which) {
        print("== press " + dialog.getButton(which).getText());
        dialog.getButton(which).performClick();
        // settle(200) advances 1 s of app time, so the click's effects are handled before the
        // caller continues.
        settle(200);
    }

    /**
     * For example, a dialog titled "T" with message "M" and an OK button gives " [T] M (OK)";
     * newlines in the message become spaces.
     */
    public String describe(Dialog dialog) {
        StringBuilder sb = new StringBuilder();
        if (dialog instanceof AlertDialog) {
            AlertDialog alert = (AlertDialog) dialog;
            CharSequence title = shadowOf(alert).getTitle();
            if (title != null && title.length() > 0) {
                sb.append(" [").append(title).append("]");
            }
            String message = message(alert);
            sb.append(' ').append(message == null ? "" : message.replace('\n', ' '));
            for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
                Button button = alert.getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE && button.getText().length() > 0) {
                    sb.append(" (").append(button.getText()).append(')');
                }
            }
        }
        return sb.toString();
    }

    /** The texts a view shows, in order. */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb, false);
        return sb.toString().trim();
    }

    public String describe(View root) {
        StringBuilder sb = new StringBuilder();
        collect(root, sb, true);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb, boolean images) {
        // An invisible view hides its whole subtree, so none of its descendants are collected.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // In detail mode each text gets its own labelled line; otherwise texts are joined by
            // spaces. For example, two TextViews "A" and "B" give "A B" after texts trims the
            // leading space.
            sb.append(images ? "\n   text: " : " ").append(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (images && view instanceof WebView && shadowOf((WebView) view).getLastLoadedUrl() != null) {
            sb.append("\n   page: ").append(shadowOf((WebView) view).getLastLoadedUrl());
        }
        if (images && view instanceof ImageView) {
            Drawable drawable = ((ImageView) view).getDrawable();
            int res = drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
            // Checking for a value above zero also skips a drawable that was not made from a
            // resource.
            if (res > 0) {
                sb.append("\n   image: ").append(view.getResources().getResourceEntryName(res));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), sb, images);
            }
        }
    }
}
