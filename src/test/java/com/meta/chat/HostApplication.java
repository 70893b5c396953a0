/*
 * Test application that clears the app's singletons and gives the bind made in
 * MsApplication.onCreate a real MsService binder. The binder is registered before super.onCreate
 * binds, and the service is created only afterwards. endPreviousRequests runs at both start and
 * end: it waits for threads still inside ApiTask code, then runs what they posted to the main
 * looper.
 */
package com.meta.chat;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.meta.chat.app.MsApplication;
import com.meta.chat.app.MsService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import app.api.ApiTask;
import app.api.ChatApi;
import app.api.SettingsReader;
import app.image.FileCache;
import app.image.ImageCache;
import app.image.ImageLoader;
import app.image.VoiceLoader;

import java.util.Map;

/**
 * MsApplication as Robolectric hosts it, plus the host's part that Android does: Robolectric
 * creates no service for bindService unless told which one, so MsService is created and its binder
 * handed to the connection that MsApplication.onCreate binds.
 */
public class HostApplication extends MsApplication {
    @Override
    public void onCreate() {
        // Each test is a new process: requests of the previous test end with it, and the app's
        // singletons start unset, though Robolectric keeps threads, the main looper and statics.
        endPreviousRequests();
        ChatApi.instance = null;
        SettingsReader.instance = null;
        ImageLoader.instance = null;
        ImageCache.instance = null;
        FileCache.instance = null;
        VoiceLoader.instance = null;
        ServiceController<MsService> service = Robolectric.buildService(MsService.class);
        // The binder comes from onBind before service.create(). Registering it ahead of
        // super.onCreate lets the bind that MsApplication makes resolve to this instance.
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, MsService.class),
                service.get().onBind(new Intent(this, MsService.class)));
        super.onCreate();
        // The cache folder as the splash sets it on every start (tests also open screens directly).
        initCachePath();
        service.create();
    }

    /** Robolectric ends each test here: its requests finish while the app they write to still lives. */
    @Override
    public void onTerminate() {
        endPreviousRequests();
        super.onTerminate();
    }

    /**
     * Any thread with a frame from a class whose name starts with ApiTask's name (nested classes
     * included) gets up to 20 seconds. A thread still running after that is left alone. An
     * interrupt restores the flag and goes on to the next thread.
     */
    static void endPreviousRequests() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith(ApiTask.class.getName())) {
                    try {
                        thread.getKey().join(20000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    // One matching frame is enough, so the rest of that thread's stack is skipped.
                    break;
                }
            }
        }
        try {
            // Replies the joined threads posted run here, before onCreate resets the singletons.
            shadowOf(Looper.getMainLooper()).idle();
        } catch (RuntimeException e) {
            // a late reply to a screen of the previous test
        }
    }
}
