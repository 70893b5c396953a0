package com.meta.chat;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.meta.chat.app.MsApplication;
import com.meta.chat.app.MsService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * MsApplication as Robolectric hosts it, plus the host's part that Android does: Robolectric
 * creates no service for bindService unless told which one, so MsService is created and its binder
 * handed to the connection that MsApplication.onCreate binds.
 */
public class HostApplication extends MsApplication {
    @Override
    public void onCreate() {
        ServiceController<MsService> service = Robolectric.buildService(MsService.class);
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, MsService.class),
                service.get().onBind(new Intent(this, MsService.class)));
        super.onCreate();
        service.create();
    }
}
