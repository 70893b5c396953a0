/*
 * Launches the app from its manifest against the local servers, lets one second of looper time
 * pass, and saves what the screen shows as target/screen-start.png, printing the file's path.
 */
package com.meta.chat;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command's host (README "Start"): launches the app from its manifest against the
 * stand-ins and writes what it shows to target/screen-start.png. Not a test: run with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppHost.startStandIns();
        Activity activity = AppHost.launch().get();
        AppHost.idleFor(1000);
        System.out.println("screenshot: " + AppHost.screenshot(activity, "target/screen-start.png"));
    }
}
