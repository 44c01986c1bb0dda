package com.solrodex.sgp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here: the platform stand-in server, then the launcher
 * intent, until a screen waits for the user. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host.startServer();
        Host host = new Host();
        host.launchApp();
        host.runUntilIdle();
        host.print("== platform stand-in state: " + Host.admin("/admin/state", ""));
    }
}
