/*
 * Hands the SDK its storage provider: the first call sets the SDK's authority, looks up DBProvider
 * through the content resolver and keeps that instance for every later call.
 */
package org.welrivel.example;

import android.content.ContentProvider;
import android.content.ContentProviderClient;

import org.welrivel.api.SipManager;
import org.welrivel.sdk.AbtoApplicationInterface;
import org.welrivel.sdk.AbtoNotificationApplication;

/**
 * The example's application: it hands the SDK the DBProvider that the manifest registers.
 */
public class ExampleApp extends AbtoNotificationApplication implements AbtoApplicationInterface {
    private ContentProvider provider;

    @Override
    public synchronized ContentProvider getContentProvider() {
        if (provider == null) {
            // AUTHORITY stays null until this runs, so the lookup below needs it first.
            SipManager.initializeSipManagerAuthority(this);
            try (ContentProviderClient client = getContentResolver().acquireContentProviderClient(SipManager.AUTHORITY)) {
                // Keeps the provider object itself, not the client; try-with-resources closes the
                // client right after.
                provider = client.getLocalContentProvider();
            }
        }
        return provider;
    }
}
