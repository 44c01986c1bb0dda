/*
 * Drives the web view screen's options menu under Robolectric against the server that
 * Host.startServer runs, and checks what each entry does: the version dialog and its copy button,
 * the purchase history screen, exit, and the user reset that deletes the player on the server and
 * then kills the process. Each test builds a fresh Host, starts play, and fills a RoboMenu through
 * onCreateOptionsMenu so items can be picked by id. choose then drains the main looper so that
 * dialogs and started activities exist before any assertion runs.
 */
package com.solrodex.sgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.os.Process;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.solrodex.sgp.activity.SgpWebviewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowProcess;

/** The options menu of the web view screen, in this debug build. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    private Host host;
    private SgpApplication app;
    private SgpWebviewActivity activity;
    private Menu menu;

    @Before
    public void setUp() throws Exception {
        // The server has to be up before Host starts the app, and the reset tests read and change
        // its state through Host.admin.
        Host.startServer();
        // Cleared so that wasKilled in the exit and reset tests reflects only a kill made by this
        // test.
        ShadowProcess.clearKilledProcesses();
        host = new Host();
        app = (SgpApplication) host.app;
        activity = host.play();
        // RoboMenu gives the activity a menu to fill without a real action bar, and its items are
        // then found by id.
        menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
    }

    private void choose(int itemId) {
        activity.onOptionsItemSelected(menu.findItem(itemId));
        // Dialogs and started activities appear only after queued main-looper work runs, so every
        // assertion comes after this.
        host.runUntilIdle();
    }

    @Test
    public void debugMenuShowsEveryEntry() {
        // Id 1 is the user reset entry, which the reset tests below select by that bare id.
        for (int id : new int[] {ViewIds.menuVersion, ViewIds.menuHistory, ViewIds.menuPush, ViewIds.menuAudience, ViewIds.menuExit, 1}) {
            assertTrue(menu.findItem(id).isVisible());
        }
    }

    @Test
    public void versionDialogShowsVersionAndIdsAndCopiesTheId() {
        choose(ViewIds.menuVersion);
        AlertDialog dialog = host.dialog();
        View content = shadowOf(dialog).getView();
        // Version name and build number are separated by two spaces, and the text must match
        // exactly.
        assertEquals("Version 1.0.0  (build 1)", ((TextView) content.findViewById(ViewIds.appVersionText)).getText().toString());
        assertEquals(app.getInvitationCode(), ((TextView) content.findViewById(ViewIds.userIdText)).getText().toString());
        assertEquals(View.GONE, content.findViewById(ViewIds.detailInfoText).getVisibility());
        content.findViewById(ViewIds.copyButton).performClick();
        ClipboardManager clipboard = host.app.getSystemService(ClipboardManager.class);
        assertEquals(app.getInvitationCode(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Copying opens a second dialog, so host.dialog() now returns that newer dialog with the
        // copied message.
        assertEquals(host.app.getString(SgpStrings.copiedMessage), Host.message(host.dialog()));
    }

    @Test
    public void exitAsksThenEndsTheApp() {
        choose(ViewIds.menuExit);
        AlertDialog dialog = host.dialog();
        assertEquals(host.app.getString(SgpStrings.confirmExitMessage), Host.message(dialog));
        host.press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void historyOpensThePurchaseHistory() {
        choose(ViewIds.menuHistory);
        assertEquals("SgpHistoryActivity", host.current().getClass().getSimpleName());
    }

    @Test
    public void resetUserDeletesThePlayerOnThePlatformAndTheDeviceThenEnds() throws Exception {
        // Precondition: the server already holds this player's auth code before the reset.
        assertTrue(Host.admin("/admin/state", "").contains(app.getAuthCode()));
        choose(1);
        host.press(host.dialog(), DialogInterface.BUTTON_POSITIVE);
        host.runUntilIdle();
        AlertDialog dialog = host.dialog();
        // Only the length of the negative button's label is checked, not its text.
        assertEquals(2, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().length());
        host.press(dialog, DialogInterface.BUTTON_POSITIVE);
        // After the second confirmation, no record with an androidId remains on the server, the
        // device file read with a null name is gone, and the process is killed.
        assertFalse(Host.admin("/admin/state", "").contains("\"androidId\""));
        assertNull(SgpUtility.readFile(host.app, null, false));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void resetUserUnknownToThePlatformSaysSoAndEnds() throws Exception {
        // Clearing the server first means the delete targets a player it doesn't know, which
        // yields deleteUserError and still ends the app once OK is pressed.
        Host.admin("/admin/reset", "");
        choose(1);
        host.press(host.dialog(), DialogInterface.BUTTON_POSITIVE);
        host.runUntilIdle();
        AlertDialog dialog = host.dialog();
        assertEquals(host.app.getString(SgpStrings.deleteUserError), Host.message(dialog));
        host.press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
