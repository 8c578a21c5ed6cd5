package com.video.chat.controller.auth;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

/**
 * The sync adapter SyncService hands to the framework. res/xml/syncadapter.xml binds it to the
 * account type com.yikt.tc and the authority com.yikt.tc.provider. The app keeps its data on the
 * server, so a sync has nothing to do.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {

    public SyncAdapter(Context context, boolean autoInitialize) {
        // autoInitialize has the meaning AbstractThreadedSyncAdapter gives it and is passed on
        // unchanged.
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
    }
}
