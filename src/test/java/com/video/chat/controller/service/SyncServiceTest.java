/*
 * Checks that binding SyncService with the sync adapter action returns the very binder that
 * SyncService.init gives for the application context, so init must hand back the same adapter each
 * time.
 */
package com.video.chat.controller.service;

import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.os.IBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {
    @Test
    public void bindingHandsOnTheSyncAdaptersBinder() {
        SyncService service = Robolectric.setupService(SyncService.class);
        IBinder binder = service.onBind(new Intent("android.content.SyncAdapter"));
        assertSame(SyncService.init(service.getApplicationContext()).getSyncAdapterBinder(), binder);
    }
}
